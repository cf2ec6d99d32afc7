/*
 * PhotoUtilsNative: the native half of com.altarel.realtimes.internal.JNIPhotoUtils.
 * adjustPhoto applies a gamma that brings the mean luminance of a photo to mid-grey;
 * cropPhoto finds a crop rectangle of the target aspect that keeps the faces, or else the
 * most detailed part of the photo.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define TARGET_MEAN 0.5
#define MIN_GAMMA 0.5
#define MAX_GAMMA 2.0
#define GAMMA_TOLERANCE 0.1

static double luminance(jint argb)
{
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    return (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
}

/* ret[0] = 1 when the pixels were changed, ret[1] = the gamma applied (1 when none). */
JNIEXPORT void JNICALL Java_com_altarel_realtimes_internal_JNIPhotoUtils_adjustPhoto(
        JNIEnv *env, jobject self, jintArray argbBuffer, jint width, jint height, jfloatArray ret)
{
    jint count = width * height;
    jfloat result[2] = { 0.0f, 1.0f };
    jint *pixels = (*env)->GetIntArrayElements(env, argbBuffer, NULL);
    double sum = 0;
    jint i;

    for (i = 0; i < count; i++) {
        sum += luminance(pixels[i]);
    }
    if (count > 0) {
        double mean = sum / count;
        double gamma = (mean > 0.0 && mean < 1.0) ? log(TARGET_MEAN) / log(mean) : 1.0;
        if (gamma < MIN_GAMMA) gamma = MIN_GAMMA;
        if (gamma > MAX_GAMMA) gamma = MAX_GAMMA;
        if (fabs(gamma - 1.0) >= GAMMA_TOLERANCE) {
            jint lut[256];
            int v;
            for (v = 0; v < 256; v++) {
                lut[v] = (jint) lround(255.0 * pow(v / 255.0, gamma));
            }
            for (i = 0; i < count; i++) {
                jint p = pixels[i];
                pixels[i] = (p & (jint) 0xff000000) | (lut[(p >> 16) & 0xff] << 16)
                        | (lut[(p >> 8) & 0xff] << 8) | lut[p & 0xff];
            }
            result[0] = 1.0f;
            result[1] = (jfloat) gamma;
        }
    }
    (*env)->ReleaseIntArrayElements(env, argbBuffer, pixels, result[0] == 1.0f ? 0 : JNI_ABORT);
    (*env)->SetFloatArrayRegion(env, ret, 0, 2, result);
}

static jint clampLeft(double left, jint cropWidth, jint width)
{
    jint l = (jint) lround(left);
    if (l > width - cropWidth) l = width - cropWidth;
    return l < 0 ? 0 : l;
}

/*
 * The caller turns the image so that targetCropAspect <= imageAspect: the crop keeps the full
 * height and is (height * targetCropAspect) wide. faceRects holds left, top, right, bottom per
 * face; faceRectCount is the number of ints. ret receives left, top, right, bottom.
 */
JNIEXPORT void JNICALL Java_com_altarel_realtimes_internal_JNIPhotoUtils_cropPhoto(
        JNIEnv *env, jobject self, jintArray argbBuffer, jintArray faceRects, jint faceRectCount,
        jint width, jint height, jfloat imageAspect, jfloat targetCropAspect, jintArray ret)
{
    jint cropWidth = (jint) lround(height * (double) targetCropAspect);
    jint left;
    jint result[4];

    if (cropWidth > width) cropWidth = width;
    if (cropWidth < 1) cropWidth = 1;

    if (faceRectCount >= 4) {
        jint *faces = (*env)->GetIntArrayElements(env, faceRects, NULL);
        jint minX = faces[0], maxX = faces[2], i;
        double weighted = 0, weights = 0;
        for (i = 0; i + 3 < faceRectCount; i += 4) {
            double area = (double) (faces[i + 2] - faces[i]) * (faces[i + 3] - faces[i + 1]);
            if (faces[i] < minX) minX = faces[i];
            if (faces[i + 2] > maxX) maxX = faces[i + 2];
            if (area < 1) area = 1;
            weighted += area * (faces[i] + faces[i + 2]) / 2.0;
            weights += area;
        }
        (*env)->ReleaseIntArrayElements(env, faceRects, faces, JNI_ABORT);
        /* All faces fit: centre on them; otherwise centre on the larger faces. */
        left = (maxX - minX <= cropWidth)
                ? clampLeft((minX + maxX) / 2.0 - cropWidth / 2.0, cropWidth, width)
                : clampLeft(weighted / weights - cropWidth / 2.0, cropWidth, width);
    } else {
        /* No faces: the window holding the most edge energy; of equal windows, the one whose
         * centre is nearest the centre of that energy. */
        jint *pixels = (*env)->GetIntArrayElements(env, argbBuffer, NULL);
        double *energy = calloc(width > 0 ? width : 1, sizeof(double));
        double window = 0, best = -1, total = 0, moment = 0, centroid, bestDistance = 0;
        jint x, y;
        for (y = 0; y < height; y++) {
            for (x = 1; x < width; x++) {
                energy[x] += fabs(luminance(pixels[y * width + x]) - luminance(pixels[y * width + x - 1]));
            }
        }
        (*env)->ReleaseIntArrayElements(env, argbBuffer, pixels, JNI_ABORT);
        for (x = 0; x < width; x++) {
            total += energy[x];
            moment += energy[x] * x;
        }
        centroid = total > 0 ? moment / total : width / 2.0;
        left = 0;
        for (x = 0; x < cropWidth; x++) window += energy[x];
        for (x = 0; x + cropWidth <= width; x++) {
            double distance = fabs(x + cropWidth / 2.0 - centroid);
            if (x > 0) window += energy[x + cropWidth - 1] - energy[x - 1];
            if (window > best + 1e-9 || (fabs(window - best) <= 1e-9 && distance < bestDistance)) {
                best = window;
                bestDistance = distance;
                left = x;
            }
        }
        free(energy);
    }

    result[0] = left;
    result[1] = 0;
    result[2] = left + cropWidth;
    result[3] = height;
    (*env)->SetIntArrayRegion(env, ret, 0, 4, result);
}
