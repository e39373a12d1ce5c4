/*
 * Stand-in for libgameapp, the native game, which is not in the repo and is not rebuilt here.
 * Each native method of com.meldezo.XTruck.GameRenderer logs one line with its name and
 * arguments through android.util.Log (tag "gameapp") and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_meldezo_XTruck_GameRenderer_##name

static void logLine(JNIEnv *env, const char *line) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "gameapp");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static void logInt(JNIEnv *env, const char *name, int v) {
	char line[64];
	snprintf(line, sizeof line, "%s %d", name, v);
	logLine(env, line);
}

static void logString(JNIEnv *env, const char *name, jstring s) {
	char line[1100];
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(line, sizeof line, "%s %s", name, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	logLine(env, line);
}

static void logTouch(JNIEnv *env, const char *name, int pc, float x, float y, int pid) {
	char line[128];
	snprintf(line, sizeof line, "%s %d %.1f %.1f %d", name, pc, x, y, pid);
	logLine(env, line);
}

void FN(initGame)(JNIEnv *env, jobject self) { logLine(env, "initGame"); }
void FN(releaseGame)(JNIEnv *env, jobject self) { logLine(env, "releaseGame"); }
void FN(renderFrame)(JNIEnv *env, jobject self) { logLine(env, "renderFrame"); }
void FN(onPause)(JNIEnv *env, jobject self) { logLine(env, "onPause"); }
void FN(onResume)(JNIEnv *env, jobject self) { logLine(env, "onResume"); }
void FN(onStop)(JNIEnv *env, jobject self) { logLine(env, "onStop"); }

void FN(resizeWindow)(JNIEnv *env, jobject self, jint w, jint h) {
	char line[64];
	snprintf(line, sizeof line, "resizeWindow %d %d", w, h);
	logLine(env, line);
}

void FN(onKeyDown)(JNIEnv *env, jobject self, jint key) { logInt(env, "onKeyDown", key); }
void FN(setLanguage)(JNIEnv *env, jobject self, jint chinese) { logInt(env, "setLanguage", chinese); }
void FN(onBillingSuccess)(JNIEnv *env, jobject self, jint id) { logInt(env, "onBillingSuccess", id); }

void FN(setOneTimeSound)(JNIEnv *env, jobject self, jboolean once) {
	logLine(env, once ? "setOneTimeSound true" : "setOneTimeSound false");
}

void FN(setFilesDir)(JNIEnv *env, jobject self, jstring p) { logString(env, "setFilesDir", p); }
void FN(setCacheDir)(JNIEnv *env, jobject self, jstring p) { logString(env, "setCacheDir", p); }
void FN(setApkFile)(JNIEnv *env, jobject self, jstring p) { logString(env, "setApkFile", p); }

void FN(onTouchDown)(JNIEnv *env, jobject self, jint pc, jfloat x, jfloat y, jint pid) {
	logTouch(env, "onTouchDown", pc, x, y, pid);
}

void FN(onTouchUp)(JNIEnv *env, jobject self, jint pc, jfloat x, jfloat y, jint pid) {
	logTouch(env, "onTouchUp", pc, x, y, pid);
}

void FN(onTouchMove)(JNIEnv *env, jobject self, jint pc, jfloatArray xs, jfloatArray ys, jintArray ids) {
	char line[1024];
	int n = snprintf(line, sizeof line, "onTouchMove %d", pc);
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	for (int k = 0; k < pc && k < 10 && n < (int)sizeof line - 40; k++)
		n += snprintf(line + n, sizeof line - n, " %.1f %.1f %d", x[k], y[k], id[k]);
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	logLine(env, line);
}
