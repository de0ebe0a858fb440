/*
 * Stand-in for the native scene tagger library "peacock_ndk". The real one runs a neural network
 * (GoogLeNet trained on Places365) that no package serves, so this plain JNI library replaces it:
 * init() reads the scene labels from "places365_words" in the given folder, and generateTags()
 * picks three of them from a hash of the file's bytes, so one file always gets the same tags.
 * A file it cannot read throws java.io.IOException.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LABELS 512
#define TAG_COUNT 3

static char *labels[MAX_LABELS];
static int label_count = 0;

static void throw_io(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

JNIEXPORT void JNICALL Java_com_ixralix_peacockgallery_TagManager_init(JNIEnv *env, jobject self, jstring dir) {
    const char *folder = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof(path), "%splaces365_words", folder);
    (*env)->ReleaseStringUTFChars(env, dir, folder);
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        throw_io(env, "cannot read places365_words");
        return;
    }
    while (label_count > 0) {
        free(labels[--label_count]);
    }
    char line[256];
    while (label_count < MAX_LABELS && fgets(line, sizeof(line), file) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] != '\0') {
            labels[label_count++] = strdup(line);
        }
    }
    fclose(file);
}

JNIEXPORT jobjectArray JNICALL Java_com_ixralix_peacockgallery_TagManager_generateTags(JNIEnv *env, jobject self, jstring filePath) {
    const char *name = (*env)->GetStringUTFChars(env, filePath, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, filePath, name);
    if (file == NULL || label_count == 0) {
        if (file != NULL) {
            fclose(file);
        }
        throw_io(env, "cannot tag file");
        return NULL;
    }
    /* FNV-1a over the file's bytes */
    unsigned long long hash = 1469598103934665603ULL;
    int c;
    while ((c = fgetc(file)) != EOF) {
        hash = (hash ^ (unsigned char) c) * 1099511628211ULL;
    }
    fclose(file);
    int count = label_count < TAG_COUNT ? label_count : TAG_COUNT;
    int picked[TAG_COUNT];
    int start = (int) (hash % (unsigned long long) label_count);
    int step = 1 + (int) ((hash >> 32) % (unsigned long long) label_count);
    jobjectArray tags = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    int index = start;
    for (int i = 0; i < count; i++) {
        int fresh;
        do {
            fresh = 1;
            for (int j = 0; j < i; j++) {
                if (picked[j] == index) {
                    fresh = 0;
                    index = (index + 1) % label_count;
                    break;
                }
            }
        } while (!fresh);
        picked[i] = index;
        (*env)->SetObjectArrayElement(env, tags, i, (*env)->NewStringUTF(env, labels[index]));
        index = (index + step) % label_count;
    }
    return tags;
}
