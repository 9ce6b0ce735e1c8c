/*
 * libshow: the GIF encoder behind NativeDecoder.createEncoder/addFrame/finish.
 * Frames come in as RGBA bytes (R,G,B,A, rows packed width*4; A is ignored), are box-sampled to the
 * output size, mapped onto a fixed 6x7x6 colour cube and written as LZW-compressed GIF frames.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HS 8192 /* LZW hash table size (power of two) */

typedef struct {
    FILE *f;
    int w, h, started;
    unsigned char *idx;          /* palette indexes of the output frame, w*h */
    unsigned acc; int nbits;     /* bit packer */
    unsigned char blk[255]; int blen;
    int keys[HS]; short codes[HS];
} Enc;

static void put16(FILE *f, int v) { fputc(v & 255, f); fputc((v >> 8) & 255, f); }

static void header(Enc *s) {
    int i;
    fwrite("GIF89a", 1, 6, s->f);
    put16(s->f, s->w); put16(s->f, s->h);
    fputc(0xF7, s->f); fputc(0, s->f); fputc(0, s->f);   /* 256-colour global table, bg 0 */
    for (i = 0; i < 256; i++) {                           /* r*42 + g*6 + b; 252..255 black */
        int r = i < 252 ? i / 42 * 255 / 5 : 0, g = i < 252 ? i / 6 % 7 * 255 / 6 : 0;
        int b = i < 252 ? i % 6 * 255 / 5 : 0;
        fputc(r, s->f); fputc(g, s->f); fputc(b, s->f);
    }
    fwrite("\x21\xFF\x0BNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, s->f);   /* loop forever */
    s->started = 1;
}

static void outByte(Enc *s, int b) {
    s->blk[s->blen++] = (unsigned char)b;
    if (s->blen == 255) { fputc(255, s->f); fwrite(s->blk, 1, 255, s->f); s->blen = 0; }
}

static void putCode(Enc *s, int code, int size) {
    s->acc |= (unsigned)code << s->nbits;
    s->nbits += size;
    while (s->nbits >= 8) { outByte(s, s->acc & 255); s->acc >>= 8; s->nbits -= 8; }
}

/* LZW with 8-bit roots: clear 256, end 257, codes up to 12 bits, a clear when the table is full. */
static void lzw(Enc *s, const unsigned char *px, int n) {
    int size = 9, next = 258, prefix = px[0], i;
    s->acc = 0; s->nbits = 0; s->blen = 0;
    memset(s->keys, 0, sizeof s->keys);
    fputc(8, s->f);
    putCode(s, 256, size);
    for (i = 1; i < n; i++) {
        int key = (prefix << 8) | px[i];
        unsigned h = ((unsigned)key * 2654435761u) >> 19;
        while (s->keys[h] && s->keys[h] != key + 1) h = (h + 1) & (HS - 1);
        if (s->keys[h]) { prefix = s->codes[h]; continue; }
        if (next > (1 << size) && size < 12) size++;
        putCode(s, prefix, size);
        if (next < 4096) {
            s->keys[h] = key + 1; s->codes[h] = (short)next++;
        } else {
            putCode(s, 256, size);
            memset(s->keys, 0, sizeof s->keys);
            size = 9; next = 258;
        }
        prefix = px[i];
    }
    if (next > (1 << size) && size < 12) size++;
    putCode(s, prefix, size);
    if (next + 1 > (1 << size) && size < 12) size++;
    putCode(s, 257, size);
    if (s->nbits > 0) outByte(s, s->acc & 255);
    if (s->blen) { fputc(s->blen, s->f); fwrite(s->blk, 1, s->blen, s->f); }
    fputc(0, s->f);
}

JNIEXPORT jlong JNICALL Java_com_welbelix_libgif_NativeDecoder_createEncoder(JNIEnv *env,
        jobject self, jstring path, jint w, jint h) {
    const char *p;
    FILE *f;
    Enc *s;
    if (!path || w < 0 || h < 0 || w > 65535 || h > 65535) return 0;
    if (!(p = (*env)->GetStringUTFChars(env, path, NULL))) return 0;
    f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    if (!(s = calloc(1, sizeof(Enc)))) { fclose(f); return 0; }
    s->f = f; s->w = w; s->h = h;
    return (jlong)(intptr_t)s;
}

/* Called as addFrame(id, rgbaBytes, byteCount, width, height). */
JNIEXPORT void JNICALL Java_com_welbelix_libgif_NativeDecoder_addFrame(JNIEnv *env, jobject self,
        jlong id, jbyteArray pixels, jint count, jint fw, jint fh) {
    Enc *s = (Enc *)(intptr_t)id;
    const unsigned char *px;
    int x, y;
    if (!s || !pixels || fw <= 0 || fh <= 0) return;
    if ((int64_t)fw * fh * 4 > count || (int64_t)fw * fh * 4 > (*env)->GetArrayLength(env, pixels)) return;
    if (!s->started) {
        if (!s->w) s->w = fw > 65535 ? 65535 : fw;
        if (!s->h) {
            int64_t h = ((int64_t)fh * s->w * 2 + fw) / (2 * (int64_t)fw);
            s->h = h < 1 ? 1 : h > 65535 ? 65535 : (int)h;
        }
        if (!(s->idx = malloc((size_t)s->w * s->h))) return;
        header(s);
    }
    if (!(px = (const unsigned char *)(*env)->GetByteArrayElements(env, pixels, NULL))) return;
    for (y = 0; y < s->h; y++) {
        int y0 = (int)((int64_t)y * fh / s->h), y1 = (int)((int64_t)(y + 1) * fh / s->h);
        if (y1 <= y0) y1 = y0 + 1;
        for (x = 0; x < s->w; x++) {
            int x0 = (int)((int64_t)x * fw / s->w), x1 = (int)((int64_t)(x + 1) * fw / s->w), i, j;
            unsigned r = 0, g = 0, b = 0, n;
            if (x1 <= x0) x1 = x0 + 1;
            for (j = y0; j < y1; j++)
                for (i = x0; i < x1; i++) {
                    const unsigned char *q = px + ((size_t)j * fw + i) * 4;
                    r += q[0]; g += q[1]; b += q[2];
                }
            n = (unsigned)((y1 - y0) * (x1 - x0));
            r = (r + n / 2) / n; g = (g + n / 2) / n; b = (b + n / 2) / n;
            s->idx[(size_t)y * s->w + x] = (unsigned char)((r * 5 + 127) / 255 * 42
                    + (g * 6 + 127) / 255 * 6 + (b * 5 + 127) / 255);
        }
    }
    (*env)->ReleaseByteArrayElements(env, pixels, (jbyte *)px, JNI_ABORT);
    /* graphic control: disposal none, no transparency, delay 10/100 s; then a full-size image */
    fwrite("\x21\xF9\x04\x00\x0A\x00\x00\x00\x2C\x00\x00\x00\x00", 1, 13, s->f);
    put16(s->f, s->w); put16(s->f, s->h); fputc(0, s->f);
    lzw(s, s->idx, s->w * s->h);
}

JNIEXPORT void JNICALL Java_com_welbelix_libgif_NativeDecoder_finish(JNIEnv *env, jobject self,
        jlong id) {
    Enc *s = (Enc *)(intptr_t)id;
    if (!s) return;
    if (!s->started) {   /* no frame came: still a valid (empty) GIF */
        if (!s->w) s->w = 1;
        if (!s->h) s->h = s->w;
        header(s);
    }
    fputc(0x3B, s->f);
    fclose(s->f);
    free(s->idx);
    free(s);
}
