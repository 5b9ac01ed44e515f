package org.telderia.geek.bdviewer.provider.ubooquity;

import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.opds.AbstractOPDSProvider;

/**
 * Singleton OPDS provider for Ubooquity. Its setting keys are prefixed with the fully qualified
 * class name, e.g. "org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider.path".
 * Renaming or moving the class changes every key and loses saved settings.
 */
public class UbooquityProvider
    extends AbstractOPDSProvider {

  /** Ubooquity folder in cache. */
  private static final String UBOOQUITY_FOLDER = "Ubooquity";

  /** Instance of the provider. */
  private static final UbooquityProvider INSTANCE = new UbooquityProvider();
  /** Is the provider activated ?. */
  public static boolean ACTIVATED = true;

  /** Prefix of the properties. */
  public static final String UBOOQUITY_PROPERTY_PREFIX = UbooquityProvider.class.getName();
  /** Property for the path. */
  public static final String UBOOQUITY_PROPERTY_PATH = UBOOQUITY_PROPERTY_PREFIX + ".path";
  /** Property for the login. */
  public static final String UBOOQUITY_PROPERTY_LOGIN = UBOOQUITY_PROPERTY_PREFIX + ".login";
  /** Property for the password. */
  public static final String UBOOQUITY_PROPERTY_PASSWORD = UBOOQUITY_PROPERTY_PREFIX + ".password";
  /** Property for the cache root. */
  public static final String UBOOQUITY_PROPERTY_CACHE_ROOT = UBOOQUITY_PROPERTY_PREFIX + ".cache.root";

  /**
   * Get the unique instance of the provider.
   * 
   * @return the only allowed instance of the provider
   */
  public static final UbooquityProvider getInstance() {
    return INSTANCE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected UbooquityClient createOPDSClient() {
    // Every client this provider creates sends the fixed user agent "Mozilla/5.0".
    return new UbooquityClient("Mozilla/5.0");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isSupportStream() {
    // Declares stream support to the shared OPDS provider.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getOPDSFolder() {
    // Name of the cache subfolder. Changing it points the provider at a different folder, so
    // existing cached files are no longer found there.
    return UBOOQUITY_FOLDER;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPropertyPath() {
    return UBOOQUITY_PROPERTY_PATH;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPropertyLogin() {
    return UBOOQUITY_PROPERTY_LOGIN;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPropertyPassword() {
    return UBOOQUITY_PROPERTY_PASSWORD;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPropertyCacheRoot() {
    return UBOOQUITY_PROPERTY_CACHE_ROOT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Provider.Type getType() {
    return Provider.Type.UBOOQUITY;
  }
}
