/*
 * Configures the shared OPDS machinery in AbstractOPDSProvider for plain OPDS catalogues. It is
 * used through a single static instance. It supplies the preference keys, the cache sub-folder
 * name, the client factory and the stream-support flag that the base class asks for. Every key is
 * the fully qualified class name plus a suffix. For example, the path key is
 * "org.telderia.geek.bdviewer.provider.opds.OPDSProvider.path". The dialog writes and reads these
 * same keys.
 */
package org.telderia.geek.bdviewer.provider.opds;

import org.telderia.geek.bdviewer.provider.Provider;

/**
 * OPDS provider.
 * 
 */
public class OPDSProvider extends AbstractOPDSProvider {

	/**
	 * {@link #getInstance() Instance}.
	 */
	private static final OPDSProvider INSTANCE = new OPDSProvider();

	/**
	 * Configuration prefix.
	 */
	public static final String OPDS_PROPERTY_PREFIX = OPDSProvider.class
			.getName();

	/**
	 * Configuration : Url.
	 */
	public static final String OPDS_PROPERTY_PATH = OPDS_PROPERTY_PREFIX
			+ ".path";

	/**
	 * Configuration : Login.
	 */
	public static final String OPDS_PROPERTY_LOGIN = OPDS_PROPERTY_PREFIX
			+ ".login";

	/**
	 * Configuration : Password.
	 */
	public static final String OPDS_PROPERTY_PASSWORD = OPDS_PROPERTY_PREFIX
			+ ".password";

	/**
	 * Configuration : Cache root.
	 */
	public static final String OPDS_PROPERTY_CACHE_ROOT = OPDS_PROPERTY_PREFIX
			+ ".cache.root";

	/**
	 * OPDS directory in the cache.
	 */
	private static final String OPDS_FOLDER = "Opds";

	/**
	 * @return the instance
	 */
	public static final OPDSProvider getInstance() {
		// Returns the eagerly created singleton that OPDSDialog also binds to.
		return INSTANCE;
	}

	@Override
	protected OPDSClient createOPDSClient() {
		// Builds a new client on each call, passing a fixed string to its constructor.
		return new OPDSClient("Mozilla/5.0");
	}

	@Override
	protected boolean isSupportStream() {
		// Stream mode is disabled for this provider.
		return false;
	}

	@Override
	protected String getOPDSFolder() {
		return OPDS_FOLDER;
	}

	@Override
	protected String getPropertyPath() {
		return OPDS_PROPERTY_PATH;
	}

	@Override
	protected String getPropertyLogin() {
		return OPDS_PROPERTY_LOGIN;
	}

	@Override
	protected String getPropertyPassword() {
		return OPDS_PROPERTY_PASSWORD;
	}

	@Override
	protected String getPropertyCacheRoot() {
		return OPDS_PROPERTY_CACHE_ROOT;
	}

	@Override
	public Provider.Type getType() {
		return Provider.Type.OPDS;
	}
}
