/*
 * Stand-in for the step algorithm library libALG_SmartWrist.so (native side of
 * com.zalvazo.smartwristband.alg.SmartWristAlg), written from its Java callers.
 *
 * StepToUserInfo turns the steps of one sport record into what the app stores and shows:
 *   distance[0]  metres   = steps * stride, stride = 0.415 * height (m)
 *   speed[0]     m/s      = distance / mode, mode = seconds the record covers (8)
 *   calorie[0]   kcal     = 0.5 kcal per kg of body weight per km walked
 * The app sums distance in metres (shown as km from 1000 m on) and calories in kcal (the daily goal
 * and the food equivalents are kcal).
 */
#include <jni.h>

#define STRIDE_PER_HEIGHT 0.415f
#define KCAL_PER_KG_KM 0.5f

JNIEXPORT void JNICALL Java_com_zalvazo_smartwristband_alg_SmartWristAlg_StepToUserInfo(
        JNIEnv *env, jclass cls, jint step, jfloat height_m, jfloat weight_kg, jint mode,
        jfloatArray distance, jfloatArray speed, jfloatArray calorie)
{
    jfloat dist_m = (jfloat) step * STRIDE_PER_HEIGHT * height_m;
    jfloat speed_ms = mode > 0 ? dist_m / (jfloat) mode : 0.0f;
    jfloat kcal = KCAL_PER_KG_KM * weight_kg * dist_m / 1000.0f;

    (void) cls;
    (*env)->SetFloatArrayRegion(env, distance, 0, 1, &dist_m);
    (*env)->SetFloatArrayRegion(env, speed, 0, 1, &speed_ms);
    (*env)->SetFloatArrayRegion(env, calorie, 0, 1, &kcal);
}
