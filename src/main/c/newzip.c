/*
 * libnewzip.so: the native side of com.valvolio.newzip.NewZip, written against minizip. (Named
 * "newzip", not "zip": on a desktop JVM System.loadLibrary("zip") always finds the JDK's own libzip.)
 *
 * decompress(zip_file, dest, mode, password, encoding) extracts every entry of zip_file under the
 * folder dest (made if missing) and returns one of the codes below.
 *   mode      0 = overwrite files that exist already, 1 = keep them (the entry is skipped).
 *   password  null or "" for a plain archive; used for entries with PKWARE (ZipCrypto) encryption.
 *   encoding  the code page of entry names that do not carry the UTF-8 flag: 0 or 65001 = UTF-8
 *             (taken as they are), 936 = GBK, 950 = Big5, 932 = Shift_JIS, 949 = EUC-KR, 437, 1252, ...
 *             (any code page iconv knows as CP<n>), 54936 = GB18030, 20932 = EUC-JP, 51949 = EUC-KR,
 *             28591..28599 = ISO-8859-1..9. Names are written to disk in UTF-8.
 *   Entries whose path climbs out of dest through ".." are skipped; a leading "/" is dropped.
 * Progress is polled from another thread while decompress runs: getMaxItem() is the number of
 * entries, getCurrentItem() the 1-based number of the entry being extracted (equal to getMaxItem()
 * at the end), getCurrentFileName() its name in UTF-8 ("" before the first entry).
 */
#include <jni.h>
#include <errno.h>
#include <iconv.h>
#include <stdint.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>
#include <utime.h>
#include <zlib.h>
#include <minizip/unzip.h>

#define NEWZIP_OK             0
#define NEWZIP_ERR_OPEN      -1	/* archive missing, unreadable or not a zip */
#define NEWZIP_ERR_CORRUPT   -2	/* damaged data: read, inflate or CRC error */
#define NEWZIP_ERR_PASSWORD  -3	/* an entry is encrypted and the password is missing or wrong */
#define NEWZIP_ERR_WRITE     -4	/* a folder or file under dest could not be made or written */
#define NEWZIP_ERR_ENCODING  -5	/* the encoding code is not known */

#define MODE_KEEP_EXISTING 1
#define BUF_SIZE 65536

static pthread_mutex_t run_lock = PTHREAD_MUTEX_INITIALIZER;	/* one extraction at a time */
static pthread_mutex_t name_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int max_item = 0;
static volatile int current_item = 0;
static char *current_name = NULL;

static void set_current(int item, const char *name)
{
	char *copy = name ? strdup(name) : NULL;
	pthread_mutex_lock(&name_lock);
	free(current_name);
	current_name = copy;
	current_item = item;
	pthread_mutex_unlock(&name_lock);
}

/* Java string -> UTF-8 (real UTF-8, not JNI's modified form); malloc'd, NULL for a null string. */
static char *jstring_to_utf8(JNIEnv *env, jstring s)
{
	jsize len, i;
	jchar *chars;
	char *out, *p;
	if (s == NULL)
		return NULL;
	len = (*env)->GetStringLength(env, s);
	chars = malloc((len + 1) * sizeof(jchar));
	out = malloc(len * 3 + 1);
	if (chars == NULL || out == NULL) {
		free(chars);
		free(out);
		return NULL;
	}
	(*env)->GetStringRegion(env, s, 0, len, chars);
	p = out;
	for (i = 0; i < len; i++) {
		unsigned long c = chars[i];
		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
			i++;
		} else if (c >= 0xD800 && c <= 0xDFFF) {
			c = 0xFFFD;
		}
		if (c < 0x80) {
			*p++ = (char) c;
		} else if (c < 0x800) {
			*p++ = (char) (0xC0 | (c >> 6));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*p++ = (char) (0xE0 | (c >> 12));
			*p++ = (char) (0x80 | ((c >> 6) & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else {
			*p++ = (char) (0xF0 | (c >> 18));
			*p++ = (char) (0x80 | ((c >> 12) & 0x3F));
			*p++ = (char) (0x80 | ((c >> 6) & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		}
	}
	*p = '\0';
	free(chars);
	return out;
}

/* UTF-8 -> Java string; bytes that are not UTF-8 become U+FFFD. */
static jstring utf8_to_jstring(JNIEnv *env, const char *s)
{
	size_t len = strlen(s), i = 0;
	jsize n = 0;
	jstring result;
	jchar *out = malloc((len * 2 + 1) * sizeof(jchar));
	if (out == NULL)
		return NULL;
	while (i < len) {
		const unsigned char *b = (const unsigned char *) s + i;
		unsigned long c;
		int extra, k;
		if (b[0] < 0x80) {
			c = b[0];
			extra = 0;
		} else if ((b[0] & 0xE0) == 0xC0) {
			c = b[0] & 0x1F;
			extra = 1;
		} else if ((b[0] & 0xF0) == 0xE0) {
			c = b[0] & 0x0F;
			extra = 2;
		} else if ((b[0] & 0xF8) == 0xF0) {
			c = b[0] & 0x07;
			extra = 3;
		} else {
			out[n++] = 0xFFFD;
			i++;
			continue;
		}
		for (k = 1; k <= extra; k++) {
			if (i + k >= len || (b[k] & 0xC0) != 0x80)
				break;
			c = (c << 6) | (b[k] & 0x3F);
		}
		if (k <= extra || (extra == 1 && c < 0x80) || (extra == 2 && c < 0x800)
				|| (extra == 3 && (c < 0x10000 || c > 0x10FFFF)) || (c >= 0xD800 && c <= 0xDFFF)) {
			out[n++] = 0xFFFD;
			i++;
			continue;
		}
		if (c >= 0x10000) {
			c -= 0x10000;
			out[n++] = (jchar) (0xD800 + (c >> 10));
			out[n++] = (jchar) (0xDC00 + (c & 0x3FF));
		} else {
			out[n++] = (jchar) c;
		}
		i += extra + 1;
	}
	result = (*env)->NewString(env, out, n);
	free(out);
	return result;
}

/* iconv name of a code page, or NULL when names are taken as UTF-8. */
static const char *charset_of(int codepage, char *buf, size_t size)
{
	if (codepage == 0 || codepage == 65001)
		return NULL;
	if (codepage == 54936)
		return "GB18030";
	if (codepage == 20932)
		return "EUC-JP";
	if (codepage == 51949)
		return "EUC-KR";
	if (codepage >= 28591 && codepage <= 28599) {
		snprintf(buf, size, "ISO-8859-%d", codepage - 28590);
		return buf;
	}
	snprintf(buf, size, "CP%d", codepage);
	return buf;
}

/* Entry name bytes -> UTF-8 through cd; a byte that does not convert becomes '_'. malloc'd. */
static char *convert_name(iconv_t cd, const char *name)
{
	size_t in_left = strlen(name);
	size_t cap = in_left * 4 + 1, out_left = cap - 1;
	char *in = (char *) name;
	char *out = malloc(cap), *p = out;
	if (out == NULL)
		return NULL;
	iconv(cd, NULL, NULL, NULL, NULL);
	while (in_left > 0) {
		if (iconv(cd, &in, &in_left, &p, &out_left) == (size_t) -1) {
			if (errno == E2BIG)
				break;
			/* EILSEQ or EINVAL: replace one byte and go on */
			*p++ = '_';
			out_left--;
			in++;
			in_left--;
			iconv(cd, NULL, NULL, NULL, NULL);
		}
	}
	*p = '\0';
	return out;
}

/* mkdir -p; path is changed in place and restored. */
static int make_dirs(char *path)
{
	char *p;
	struct stat st;
	for (p = path + 1; ; p++) {
		if (*p == '/' || *p == '\0') {
			char saved = *p;
			*p = '\0';
			if (mkdir(path, 0777) != 0 && errno != EEXIST) {
				*p = saved;
				return -1;
			}
			*p = saved;
			if (saved == '\0')
				break;
		}
	}
	return (stat(path, &st) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
}

/* Whether an entry name would leave the destination folder through "..". */
static int leaves_dest(const char *name)
{
	const char *p = name;
	while (*p) {
		const char *end = strchr(p, '/');
		size_t n = end ? (size_t) (end - p) : strlen(p);
		if (n == 2 && p[0] == '.' && p[1] == '.')
			return 1;
		if (end == NULL)
			break;
		p = end + 1;
	}
	return 0;
}

static void set_mtime(const char *path, const tm_unz *t)
{
	struct tm tm;
	struct utimbuf ut;
	memset(&tm, 0, sizeof(tm));
	tm.tm_sec = t->tm_sec;
	tm.tm_min = t->tm_min;
	tm.tm_hour = t->tm_hour;
	tm.tm_mday = t->tm_mday;
	tm.tm_mon = t->tm_mon;
	tm.tm_year = t->tm_year > 1900 ? t->tm_year - 1900 : t->tm_year;
	tm.tm_isdst = -1;
	ut.actime = ut.modtime = mktime(&tm);
	utime(path, &ut);
}

/* PKWARE traditional encryption (Debian's minizip is built without it). */
typedef struct {
	uint32_t k0, k1, k2;
	const z_crc_t *crc;
} zcrypt;

static void zcrypt_update(zcrypt *z, unsigned char c)
{
	z->k0 = z->crc[(z->k0 ^ c) & 0xff] ^ (z->k0 >> 8);
	z->k1 = (z->k1 + (z->k0 & 0xff)) * 134775813u + 1;
	z->k2 = z->crc[(z->k2 ^ (z->k1 >> 24)) & 0xff] ^ (z->k2 >> 8);
}

static unsigned char zcrypt_decrypt(zcrypt *z, unsigned char c)
{
	unsigned t = (z->k2 & 0xffff) | 2;
	c ^= (unsigned char) ((t * (t ^ 1)) >> 8);
	zcrypt_update(z, c);
	return c;
}

static void zcrypt_init(zcrypt *z, const char *password)
{
	z->k0 = 305419896u;
	z->k1 = 591751049u;
	z->k2 = 878082192u;
	z->crc = get_crc_table();
	while (*password)
		zcrypt_update(z, (unsigned char) *password++);
}

/* Reads the raw (still encrypted) data of the open entry, decrypts, inflates and checks it. */
static int write_encrypted(unzFile uf, const unz_file_info64 *info, int method,
		const char *password, FILE *out, unsigned char *buf)
{
	unsigned char *plain = buf + BUF_SIZE / 2;
	unsigned char head[12];
	zcrypt z;
	z_stream zs;
	uLong crc = crc32(0L, Z_NULL, 0);
	ZPOS64_T size = 0;
	int got = 0, n, i, zerr = Z_OK, result = NEWZIP_OK;
	unsigned check = (info->flag & 8) ? (info->dosDate >> 8) & 0xff : (info->crc >> 24) & 0xff;

	while (got < 12 && (n = unzReadCurrentFile(uf, head + got, 12 - got)) > 0)
		got += n;
	if (got < 12)
		return NEWZIP_ERR_CORRUPT;
	zcrypt_init(&z, password);
	for (i = 0; i < 12; i++)
		head[i] = zcrypt_decrypt(&z, head[i]);
	if (head[11] != check)
		return NEWZIP_ERR_PASSWORD;

	memset(&zs, 0, sizeof(zs));
	if (method == Z_DEFLATED && inflateInit2(&zs, -MAX_WBITS) != Z_OK)
		return NEWZIP_ERR_CORRUPT;
	while (result == NEWZIP_OK && zerr != Z_STREAM_END
			&& (n = unzReadCurrentFile(uf, buf, BUF_SIZE / 2)) > 0) {
		for (i = 0; i < n; i++)
			buf[i] = zcrypt_decrypt(&z, buf[i]);
		if (method != Z_DEFLATED) {
			crc = crc32(crc, buf, n);
			size += n;
			if (fwrite(buf, 1, n, out) != (size_t) n)
				result = NEWZIP_ERR_WRITE;
			continue;
		}
		zs.next_in = buf;
		zs.avail_in = n;
		do {
			size_t done;
			zs.next_out = plain;
			zs.avail_out = BUF_SIZE / 2;
			zerr = inflate(&zs, Z_NO_FLUSH);
			if (zerr != Z_OK && zerr != Z_STREAM_END && zerr != Z_BUF_ERROR) {
				result = NEWZIP_ERR_PASSWORD;
				break;
			}
			done = BUF_SIZE / 2 - zs.avail_out;
			crc = crc32(crc, plain, done);
			size += done;
			if (fwrite(plain, 1, done, out) != done) {
				result = NEWZIP_ERR_WRITE;
				break;
			}
		} while (zerr != Z_STREAM_END && (zs.avail_in > 0 || zs.avail_out == 0));
	}
	if (method == Z_DEFLATED)
		inflateEnd(&zs);
	if (result == NEWZIP_OK && (n < 0 || (method == Z_DEFLATED && zerr != Z_STREAM_END)))
		result = n < 0 ? NEWZIP_ERR_CORRUPT : NEWZIP_ERR_PASSWORD;
	/* a wrong password passes the one-byte check once in 256 times; the CRC catches it */
	if (result == NEWZIP_OK && (crc != info->crc || size != info->uncompressed_size))
		result = NEWZIP_ERR_PASSWORD;
	return result;
}

/* Extracts the current entry to path. */
static int extract_entry(unzFile uf, const unz_file_info64 *info, const char *path,
		const char *password, void *buf)
{
	int encrypted = (info->flag & 1) != 0;
	int err = NEWZIP_OK, n = 0, method, level;
	FILE *out;
	if (encrypted && (password == NULL || *password == '\0'))
		return NEWZIP_ERR_PASSWORD;
	if (encrypted) {
		/* raw: minizip hands over the encrypted bytes, decrypted and inflated here */
		if (unzOpenCurrentFile2(uf, &method, &level, 1) != UNZ_OK)
			return NEWZIP_ERR_CORRUPT;
		if (method != 0 && method != Z_DEFLATED) {
			unzCloseCurrentFile(uf);
			return NEWZIP_ERR_CORRUPT;
		}
	} else if (unzOpenCurrentFile(uf) != UNZ_OK) {
		return NEWZIP_ERR_CORRUPT;
	}
	out = fopen(path, "wb");
	if (out == NULL) {
		unzCloseCurrentFile(uf);
		return NEWZIP_ERR_WRITE;
	}
	if (encrypted) {
		err = write_encrypted(uf, info, method, password, out, (unsigned char *) buf);
	} else {
		while ((n = unzReadCurrentFile(uf, buf, BUF_SIZE)) > 0) {
			if (fwrite(buf, 1, n, out) != (size_t) n) {
				err = NEWZIP_ERR_WRITE;
				n = 0;
				break;
			}
		}
		if (n < 0)
			err = NEWZIP_ERR_CORRUPT;
	}
	if (fclose(out) != 0 && err == NEWZIP_OK)
		err = NEWZIP_ERR_WRITE;
	/* unzCloseCurrentFile checks the CRC of a plain entry */
	if (unzCloseCurrentFile(uf) != UNZ_OK && err == NEWZIP_OK)
		err = NEWZIP_ERR_CORRUPT;
	if (err != NEWZIP_OK) {
		unlink(path);
		return err;
	}
	set_mtime(path, &info->tmu_date);
	return NEWZIP_OK;
}

static int extract_all(const char *zip_file, const char *dest, int mode, const char *password,
		int encoding)
{
	char csbuf[32];
	const char *charset = charset_of(encoding, csbuf, sizeof(csbuf));
	iconv_t cd = (iconv_t) -1;
	unzFile uf;
	unz_global_info64 gi;
	char raw_name[65536];
	void *buf;
	char *dest_dir;
	int result = NEWZIP_OK, err, i;

	if (charset != NULL) {
		cd = iconv_open("UTF-8", charset);
		if (cd == (iconv_t) -1)
			return NEWZIP_ERR_ENCODING;
	}
	uf = zip_file ? unzOpen64(zip_file) : NULL;
	if (uf == NULL || unzGetGlobalInfo64(uf, &gi) != UNZ_OK) {
		if (uf != NULL)
			unzClose(uf);
		if (cd != (iconv_t) -1)
			iconv_close(cd);
		return NEWZIP_ERR_OPEN;
	}
	max_item = (int) gi.number_entry;
	buf = malloc(BUF_SIZE);
	dest_dir = dest ? strdup(dest) : NULL;
	if (dest_dir != NULL) {
		size_t l = strlen(dest_dir);
		while (l > 1 && dest_dir[l - 1] == '/')
			dest_dir[--l] = '\0';
	}
	if (buf == NULL || dest_dir == NULL || *dest_dir == '\0' || make_dirs(dest_dir) != 0) {
		result = NEWZIP_ERR_WRITE;
		goto done;
	}

	err = unzGoToFirstFile(uf);
	for (i = 0; err == UNZ_OK; i++) {
		unz_file_info64 info;
		char *name, *rel, *path, *slash;
		size_t rl;
		struct stat st;
		int is_dir;

		if (unzGetCurrentFileInfo64(uf, &info, raw_name, sizeof(raw_name), NULL, 0, NULL, 0) != UNZ_OK) {
			result = NEWZIP_ERR_CORRUPT;
			break;
		}
		if (cd != (iconv_t) -1 && (info.flag & 0x800) == 0)
			name = convert_name(cd, raw_name);
		else
			name = strdup(raw_name);
		if (name == NULL) {
			result = NEWZIP_ERR_WRITE;
			break;
		}
		set_current(i + 1, name);

		rel = name;
		while (*rel == '/')
			rel++;
		rl = strlen(rel);
		is_dir = rl == 0 || rel[rl - 1] == '/';
		if (rl == 0 || leaves_dest(rel)) {
			free(name);
			err = unzGoToNextFile(uf);
			continue;
		}
		path = malloc(strlen(dest_dir) + rl + 2);
		if (path == NULL) {
			free(name);
			result = NEWZIP_ERR_WRITE;
			break;
		}
		sprintf(path, "%s/%s", dest_dir, rel);
		if (is_dir) {
			path[strlen(path) - 1] = '\0';
			if (make_dirs(path) != 0)
				result = NEWZIP_ERR_WRITE;
		} else {
			slash = strrchr(path, '/');
			*slash = '\0';
			if (make_dirs(path) != 0)
				result = NEWZIP_ERR_WRITE;
			*slash = '/';
			if (result == NEWZIP_OK
					&& !((mode & MODE_KEEP_EXISTING) && stat(path, &st) == 0))
				result = extract_entry(uf, &info, path, password, buf);
		}
		free(path);
		free(name);
		if (result != NEWZIP_OK)
			break;
		err = unzGoToNextFile(uf);
	}
	if (result == NEWZIP_OK && err != UNZ_END_OF_LIST_OF_FILE)
		result = NEWZIP_ERR_CORRUPT;

done:
	free(buf);
	free(dest_dir);
	unzClose(uf);
	if (cd != (iconv_t) -1)
		iconv_close(cd);
	return result;
}

JNIEXPORT jint JNICALL Java_com_valvolio_newzip_NewZip_decompress(JNIEnv *env, jclass clazz,
		jstring zip_file, jstring dest, jint mode, jstring password, jint encoding)
{
	char *zip = jstring_to_utf8(env, zip_file);
	char *dir = jstring_to_utf8(env, dest);
	char *pass = jstring_to_utf8(env, password);
	int result;

	pthread_mutex_lock(&run_lock);
	max_item = 0;
	set_current(0, NULL);
	result = extract_all(zip, dir, mode, pass, encoding);
	pthread_mutex_unlock(&run_lock);

	free(zip);
	free(dir);
	if (pass != NULL) {
		memset(pass, 0, strlen(pass));
		free(pass);
	}
	return result;
}

JNIEXPORT jint JNICALL Java_com_valvolio_newzip_NewZip_getMaxItem(JNIEnv *env, jclass clazz)
{
	return max_item;
}

JNIEXPORT jint JNICALL Java_com_valvolio_newzip_NewZip_getCurrentItem(JNIEnv *env, jclass clazz)
{
	return current_item;
}

JNIEXPORT jstring JNICALL Java_com_valvolio_newzip_NewZip_getCurrentFileName(JNIEnv *env, jclass clazz)
{
	jstring result;
	pthread_mutex_lock(&name_lock);
	result = utf8_to_jstring(env, current_name ? current_name : "");
	pthread_mutex_unlock(&name_lock);
	return result;
}
