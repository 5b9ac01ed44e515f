/*
 * Stands in for the app's native lib7za: Andro7za.a7za_extract, running Debian's 7zz ("x", keeping paths).
 * Returns 7-Zip's exit code (2 = fatal error, 8 = not enough memory), or 2 when 7zz can't be run.
 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_org_telderia_geek_bdviewer_provider_sevenz_Andro7za_a7za_1extract(JNIEnv *env, jobject thiz,
		jstring pathArchive, jstring pathToExtract, jstring extractDestination) {
	const char *archive = (*env)->GetStringUTFChars(env, pathArchive, NULL);
	const char *output = (*env)->GetStringUTFChars(env, pathToExtract, NULL);
	const char *entry = (*env)->GetStringUTFChars(env, extractDestination, NULL);
	char *argv[] = { "7zz", "x", "-y", "-spd", "-bso0", "-bsp0", (char *)output, "--", (char *)archive, (char *)entry, NULL };
	posix_spawn_file_actions_t actions;
	pid_t pid;
	int status;
	int result = 2;
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
	if (posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
		result = WEXITSTATUS(status);
	}
	posix_spawn_file_actions_destroy(&actions);
	(*env)->ReleaseStringUTFChars(env, pathArchive, archive);
	(*env)->ReleaseStringUTFChars(env, pathToExtract, output);
	(*env)->ReleaseStringUTFChars(env, extractDestination, entry);
	return result;
}
