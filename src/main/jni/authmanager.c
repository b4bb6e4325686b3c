/*
 * DESCRIPTION
 *      authentication manager: native methods of AuthManager
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "com_telsarix_v3mobileclient_interfaces_AuthManager.h"

/* name the keys are made from (application's package name), NULL until initAuth */
static char *authName = NULL;
/* number of keys made, so that each key is new */
static unsigned long keyCount = 0;

/**
 * keep the name that the authentication keys are made from
 * @param aName : application's package name
 * @return int : 0 if success, -1 if there is no name
 */
JNIEXPORT jint JNICALL Java_com_telsarix_v3mobileclient_interfaces_AuthManager_initAuth(JNIEnv *env, jobject obj, jstring aName) {
	const char *name;
	char *kept;

	if (NULL == aName || 0 == (*env)->GetStringUTFLength(env, aName))
		return -1;
	if (NULL == (name = (*env)->GetStringUTFChars(env, aName, NULL)))
		return -1;
	kept = strdup(name);
	(*env)->ReleaseStringUTFChars(env, aName, name);
	if (NULL == kept)
		return -1;
	free(authName);
	authName = kept;
	return 0;
}

/**
 * generate a new authentication key from the kept name
 * @return String : "name:time:count", null if no name is kept
 */
JNIEXPORT jstring JNICALL Java_com_telsarix_v3mobileclient_interfaces_AuthManager_createAuthKey(JNIEnv *env, jobject obj) {
	char key[512];

	if (NULL == authName)
		return NULL;
	snprintf(key, sizeof(key), "%s:%lx:%lx", authName, (unsigned long) time(NULL), ++keyCount);
	return (*env)->NewStringUTF(env, key);
}
