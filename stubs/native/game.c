/*
 * Stand-in for the game's native library "game" (the cocos2d-x game code, not rebuilt here).
 * It gives every native method of MagicaPop and APIRequest; each logs its call and arguments
 * through android.util.Log under the tag "game".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void log_call(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

/* appends the string's text, or "null", to buf */
static void append(JNIEnv *env, char *buf, size_t size, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	strncat(buf, c ? c : "null", size - strlen(buf) - 1);
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void log0(JNIEnv *env, const char *name) {
	char buf[256];
	snprintf(buf, sizeof buf, "%s()", name);
	log_call(env, buf);
}

static void log2(JNIEnv *env, const char *name, jstring a, jstring b) {
	char buf[8192];
	snprintf(buf, sizeof buf, "%s(", name);
	append(env, buf, sizeof buf, a);
	strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
	append(env, buf, sizeof buf, b);
	strncat(buf, ")", sizeof buf - strlen(buf) - 1);
	log_call(env, buf);
}

#define MP(name) Java_jp_co_landeto_majika_magical_1crash_MagicaPop_##name
#define NOARG(name) JNIEXPORT void JNICALL MP(name)(JNIEnv *env, jclass c) { log0(env, "MagicaPop." #name); }

JNIEXPORT void JNICALL MP(onSuccessGetProductId)(JNIEnv *env, jclass c, jobjectArray prices) {
	char buf[8192] = "MagicaPop.onSuccessGetProductId([";
	jsize n = prices ? (*env)->GetArrayLength(env, prices) : 0;
	for (jsize i = 0; i < n; i++) {
		if (i) strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
		append(env, buf, sizeof buf, (jstring) (*env)->GetObjectArrayElement(env, prices, i));
	}
	strncat(buf, "])", sizeof buf - strlen(buf) - 1);
	log_call(env, buf);
}

JNIEXPORT void JNICALL MP(onSuccessBuy)(JNIEnv *env, jclass c, jstring receipt, jstring productId) {
	log2(env, "MagicaPop.onSuccessBuy", receipt, productId);
}

JNIEXPORT void JNICALL MP(onSuccessPurchase)(JNIEnv *env, jclass c, jstring receipt, jstring signature) {
	log2(env, "MagicaPop.onSuccessPurchase", receipt, signature);
}

NOARG(onCancelGetProductId)
NOARG(onSuccessConsume)
NOARG(onCancelBuy)
NOARG(onCancelConsume)
NOARG(onCancelPurchase)
NOARG(onImobileClose)
NOARG(onRecieveReward)
NOARG(removeSnsWindow)
NOARG(notReview)

JNIEXPORT void JNICALL Java_jp_co_landeto_app_APIRequest_APIRequest_onSuccess(JNIEnv *env, jclass c, jstring json) {
	char buf[8192] = "APIRequest.onSuccess(";
	append(env, buf, sizeof buf, json);
	strncat(buf, ")", sizeof buf - strlen(buf) - 1);
	log_call(env, buf);
}

JNIEXPORT void JNICALL Java_jp_co_landeto_app_APIRequest_APIRequest_onFailure(JNIEnv *env, jclass c) {
	log0(env, "APIRequest.onFailure");
}
