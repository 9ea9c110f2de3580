/*
 * Stand-in for the crash reporter's symbol writer (libroyal-envoy). nativeWriteSymbolFile reads
 * the library file and writes a symbol file whose first line is
 * "MODULE Linux arm <id> <library file name>", the id an FNV-1a hash of the library's bytes.
 * It returns false when it cannot read the library or write the symbol file.
 */
#include <jni.h>
#include <libgen.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static jboolean writeSymbolFile(const char *libraryPath, const char *symbolPath)
{
    char libraryCopy[4096], symbolCopy[4096];
    uint64_t hash = 14695981039346656037ULL;
    FILE *library, *symbols;
    int c;

    if ((library = fopen(libraryPath, "rb")) == NULL)
        return JNI_FALSE;
    while ((c = fgetc(library)) != EOF)
        hash = (hash ^ (uint64_t) c) * 1099511628211ULL;
    fclose(library);

    snprintf(symbolCopy, sizeof symbolCopy, "%s", symbolPath);
    mkdir(dirname(symbolCopy), 0777);
    if ((symbols = fopen(symbolPath, "w")) == NULL)
        return JNI_FALSE;
    snprintf(libraryCopy, sizeof libraryCopy, "%s", libraryPath);
    fprintf(symbols, "MODULE Linux arm %016llX0 %s\n", (unsigned long long) hash, basename(libraryCopy));
    return fclose(symbols) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_sylarix_utility_CrashCollector_nativeWriteSymbolFile(
        JNIEnv *env, jclass cls, jstring fileToDump, jstring outputFilename)
{
    const char *libraryPath = (*env)->GetStringUTFChars(env, fileToDump, NULL);
    const char *symbolPath = (*env)->GetStringUTFChars(env, outputFilename, NULL);
    jboolean result = writeSymbolFile(libraryPath, symbolPath);

    (*env)->ReleaseStringUTFChars(env, outputFilename, symbolPath);
    (*env)->ReleaseStringUTFChars(env, fileToDump, libraryPath);
    return result;
}
