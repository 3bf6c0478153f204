/*
 * FDacsLib.c - a STAND-IN for the native library FDacsLib and the DACS sink daemon behind it.
 *
 * Neither can be had here, so this one file is both: built into libFDacsLib.so it gives
 * jDacsLib its one native function, FDacsCommand, and keeps the daemon's tables and sessions
 * in the process, read from the plain text file that the environment variable DACS_STUB_FILE
 * names. It is not the real library and speaks to no daemon; README.md describes its data file.
 *
 * Every command answers as jDacsLib reads it: argv[0] is the command, unused slots are null,
 * and a failure is always the four elements FAILURE, message, type, code (jDacsResult values).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <sched.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define VERSION "BUILD-00006"

typedef struct { int n, cap; char **s; } list_t;   /* a growing list of strings */
typedef struct { long handle; char *user, *sig; } sess_t; /* a logged-in user, and his records */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER; /* guards everything below */
static list_t *recs;           /* the data file: one list of words a record */
static int nrecs, loaded;      /* loaded: the file was read and is the table */
static off_t fsize;            /* size and modification time of the file read */
static struct timespec fmtime;
static int connected;          /* a CONNECT found the daemon */
static sess_t *sess;
static int nsess;
static long next_handle = 1;
static list_t events;          /* queued for GET_MESSAGES */
static FILE *usage_file;       /* the usage log, once USAGE_SETUP opened it */
static int usage_size;         /* how many records are held before they are written */
static list_t held;            /* usage records not yet written */

static void add(list_t *l, const char *fmt, ...)
{
    va_list ap;
    if (l->n == l->cap)
        l->s = realloc(l->s, (l->cap = l->cap ? 2 * l->cap : 8) * sizeof(char *));
    va_start(ap, fmt);
    if (vasprintf(&l->s[l->n], fmt, ap) < 0)
        l->s[l->n] = strdup("");
    va_end(ap);
    l->n++;
}

static void clear(list_t *l)
{
    while (l->n > 0)
        free(l->s[--l->n]);
}

static void fail(list_t *r, const char *msg, int type, int code)
{
    clear(r);
    add(r, "FAILURE");
    add(r, "%s", msg);
    add(r, "%d", type);
    add(r, "%d", code);
}

static int is(const char *a, const char *b)
{
    return a && b && strcmp(a, b) == 0;
}

static void drop_table(void)
{
    for (int i = 0; i < nrecs; i++) {
        clear(&recs[i]);
        free(recs[i].s);
    }
    free(recs);
    recs = NULL;
    nrecs = loaded = 0;
}

static int load(const char *path)
{
    char line[4096];
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    while (fgets(line, sizeof line, f)) {
        list_t r = {0};
        for (char *save, *w = strtok_r(line, " \t\r\n", &save); w; w = strtok_r(NULL, " \t\r\n", &save))
            add(&r, "%s", w);
        if (r.n == 0 || r.s[0][0] == '#') {
            clear(&r);
            free(r.s);
            continue;
        }
        recs = realloc(recs, (nrecs + 1) * sizeof(list_t));
        recs[nrecs++] = r;
    }
    fclose(f);
    return loaded = 1;
}

/* The first record of that kind whose next word is a, and the word after it b when b is given. */
static list_t *find(const char *kind, const char *a, const char *b)
{
    for (int i = 0; i < nrecs; i++)
        if (is(recs[i].s[0], kind) && recs[i].n >= 2 && is(recs[i].s[1], a)
                && (!b || (recs[i].n >= 3 && is(recs[i].s[2], b))))
            return &recs[i];
    return NULL;
}

static list_t *service_by_id(const char *id)
{
    for (int i = 0; i < nrecs; i++)
        if (is(recs[i].s[0], "service") && recs[i].n >= 3 && id && atol(recs[i].s[2]) == atol(id))
            return &recs[i];
    return NULL;
}

static sess_t *session(const char *handle)
{
    for (int i = 0; i < nsess; i++)
        if (handle && sess[i].handle == atol(handle))
            return &sess[i];
    return NULL;
}

static void drop_session(sess_t *s)
{
    free(s->user);
    free(s->sig);
    *s = sess[--nsess];
}

/* The user's own records, one a line, to tell whether they changed. */
static char *user_sig(const char *user)
{
    char *sig = NULL;
    size_t size;
    FILE *m = open_memstream(&sig, &size);
    for (int i = 0; i < nrecs; i++)
        if ((is(recs[i].s[0], "user") || is(recs[i].s[0], "subscribe") || is(recs[i].s[0], "publish"))
                && is(recs[i].s[1], user)) {
            for (int j = 0; j < recs[i].n; j++)
                fprintf(m, "%s ", recs[i].s[j]);
            fputc('\n', m);
        }
    fclose(m);
    return sig;
}

/* Queues an event for GET_MESSAGES; a code makes it a refusal of that user. */
static void event(const char *what, long handle, const char *user, int code)
{
    add(&events, "%s", what);
    add(&events, "%ld", handle);
    if (code) {
        add(&events, "Unknown user (%s)", user);
        add(&events, "3");
        add(&events, "%d", code);
    }
}

/*
 * Checks the open sessions against the table: a user gone is forced out (or, at a reconnect,
 * fails to log in again) and dropped; one whose records changed, or every one still known at a
 * reconnect, is logged in again.
 */
static void recheck(int reconnect)
{
    for (int i = 0; i < nsess; ) {
        char *sig = user_sig(sess[i].user);
        if (!find("user", sess[i].user, NULL)) {
            event(reconnect ? "RELOGIN_FAILURE" : "FORCE_LOGOUT", sess[i].handle, sess[i].user, reconnect ? 43 : 40);
            drop_session(&sess[i]);
            free(sig);
            continue;
        }
        if (reconnect || strcmp(sig, sess[i].sig))
            event("RELOGIN_SUCCESS", sess[i].handle, NULL, 0);
        free(sess[i].sig);
        sess[i++].sig = sig;
    }
}

/*
 * Reads the data file when first needed and whenever its size or modification time changed.
 * While it is missing the daemon is down: a connection open till then ends with NO_CONNECTION.
 */
static int refresh(void)
{
    const char *path = getenv("DACS_STUB_FILE");
    struct stat st;
    int ok = path && stat(path, &st) == 0;
    if (ok && loaded && st.st_size == fsize && st.st_mtim.tv_sec == fmtime.tv_sec
            && st.st_mtim.tv_nsec == fmtime.tv_nsec)
        return 1;
    drop_table();
    if (!ok || !load(path)) {
        if (connected)
            add(&events, "NO_CONNECTION");
        connected = 0;
        return 0;
    }
    fsize = st.st_size;
    fmtime = st.st_mtim;
    if (connected)
        recheck(0);
    return 1;
}

static void flush_usage(void)
{
    for (int i = 0; usage_file && i < held.n; i++)
        fprintf(usage_file, "%s\n", held.s[i]);
    if (usage_file)
        fflush(usage_file);
    clear(&held);
}

/* Holds a usage record as the reason asks: 3 always, 2 when granted, 1 when denied, 0 never. */
static void usage(const char *cmd, const char *user, const char *position, const char *what,
                  int granted, const char *reason)
{
    int why = reason ? atoi(reason) : 0;
    char when[32];
    struct tm tm;
    time_t now = time(NULL);
    if (!usage_file || !(why == 3 || why == (granted ? 2 : 1)))
        return;
    strftime(when, sizeof when, "%Y-%m-%dT%H:%M:%S", localtime_r(&now, &tm));
    add(&held, "%s %s %s %s %s %s", when, cmd, user, position && *position ? position : "-",
        what, granted ? "GRANTED" : "DENIED");
    if (held.n >= usage_size)
        flush_usage();
}

static int cmp_long(const void *a, const void *b)
{
    long x = *(const long *)a, y = *(const long *)b;
    return (x > y) - (x < y);
}

/* Whether the record is a subscription that the user holds in the service. */
static int holds(const list_t *rec, const char *user, const char *service)
{
    return is(rec->s[0], "subscribe") && rec->n >= 4 && is(rec->s[1], user) && is(rec->s[2], service);
}

/* The PEs the user holds in the service, each once, ascending; returns how many. */
static int user_pes(const char *user, const char *service, long **pe)
{
    int n = 0, k = 0;
    *pe = NULL;
    for (int i = 0; i < nrecs; i++)
        if (holds(&recs[i], user, service))
            for (int j = 4; j < recs[i].n; j++) {
                *pe = realloc(*pe, (n + 1) * sizeof(long));
                (*pe)[n++] = atol(recs[i].s[j]);
            }
    if (n)
        qsort(*pe, n, sizeof(long), cmp_long);
    for (int i = 0; i < n; i++)
        if (k == 0 || (*pe)[k - 1] != (*pe)[i])
            (*pe)[k++] = (*pe)[i];
    return k;
}

/*
 * Reads a lock (jDacsLock.toByteArray) nibble by nibble: 0x03, the service ID in two bytes,
 * then decimal PEs with 0xA (AND) or 0xB (OR) between two of them and 0xC at the end.
 * Returns the service ID, or -1 when the bytes are not a lock.
 */
static long decode_lock(const unsigned char *b, int len, long *pe, int *npe, int *op)
{
    long v = 0;
    int digits = 0;
    *npe = *op = 0;
    if (len < 4 || b[0] != 0x03)
        return -1;
    for (int p = 6; p < 2 * len; p++) {
        int x = (p & 1) ? (b[p / 2] & 0xF) : (b[p / 2] >> 4);
        if (x <= 9) {
            if (++digits > 10 || (v = 10 * v + x) > 2147483647L)
                return -1;
            continue;
        }
        if (digits) {
            pe[(*npe)++] = v;
            v = digits = 0;
        } else if (x != 0xC || *npe) {
            return -1;          /* an operator or the end with no PE before it */
        }
        if (x == 0xC)
            return p / 2 == len - 1 ? (b[1] << 8 | b[2]) : -1;
        if ((x != 0xA && x != 0xB) || (*op && *op != x))
            return -1;
        *op = x;
    }
    return -1;
}

/* Whether the PEs the user holds in the lock's service open it: all for AND, one for OR. */
static int lock_grants(const char *user, long id, const long *pe, int npe, int op)
{
    char sid[24];
    long *own;
    int n, hits = 0;
    list_t *svc;
    snprintf(sid, sizeof sid, "%ld", id);
    if (!(svc = service_by_id(sid)))
        return 0;
    if (npe == 0)
        return find("subscribe", user, svc->s[1]) != NULL;
    n = user_pes(user, svc->s[1], &own);
    for (int i = 0; i < npe; i++)
        hits += bsearch(&pe[i], own, n, sizeof(long), cmp_long) != NULL;
    free(own);
    return op == 0xA ? hits == npe : hits > 0;
}

static void verify(list_t *r, char **a, const char *cmd, const unsigned char *lock, int len)
{
    int publication = is(cmd, "VERIFY_PUBLICATION"), npe, op;
    long *pe = malloc((len + 1) * sizeof(long)), id = 0;
    list_t *svc = NULL;
    sess_t *s = NULL;
    if (!refresh())
        fail(r, "No service table", 2, 41);
    else if (!(svc = find("service", a[1], NULL)))
        fail(r, "Unknown service", 3, 70);
    else if (!(s = session(a[3])))
        fail(r, "Unknown handle", 3, 52);
    else if (publication)
        find("publish", s->user, a[1]) ? add(r, "SUCCESS") : fail(r, "No publication right in the service", 3, 50);
    else if (lock && (id = decode_lock(lock, len, pe, &npe, &op)) < 0)
        fail(r, "Not a DACS lock", 3, 53);
    else if (!find("subscribe", s->user, a[1]))
        fail(r, "No subscription in the service", 3, 50);
    else if (lock && !lock_grants(s->user, id, pe, npe, op))
        fail(r, "Lock not granted", 3, 51);
    else {
        add(r, "SUCCESS");
        if (is(cmd, "VERIFY_SUBSCRIPTION_BY_PARENT"))
            for (int i = 2; i < svc->n; i++)
                add(r, "%s", svc->s[i]);
    }
    if (s)
        usage(cmd, s->user, a[2], a[1], is(r->s[0], "SUCCESS"), a[4]);
    free(pe);
}

static void command(list_t *r, char **a, const unsigned char *lock, int len)
{
    const char *cmd = a[0];
    list_t *svc;
    sess_t *s;
    if (is(cmd, "VERSION")) {
        add(r, VERSION);
    } else if (is(cmd, "CONNECT")) {
        if (refresh()) {
            if (!connected)
                recheck(1);
            connected = 1;
            add(r, "SUCCESS");
        } else {
            add(r, "FAILURE");
            add(r, "DACS Sink Daemon %s cannot be reached", a[1] ? a[1] : "");
        }
    } else if (is(cmd, "GET_CHANNEL_STATUS")) {
        add(r, connected ? "UP" : "DOWN");
    } else if (is(cmd, "LOGIN_USER")) {
        if (!refresh() || !connected) {
            fail(r, "DACS Sink Daemon is not connected", 2, 33);
            return;
        }
        long h = next_handle++;
        int known = a[1] && find("user", a[1], NULL);
        add(r, "SUCCESS");
        add(r, "%ld", h);
        usage(cmd, a[1], a[2], a[3], known, a[4]);
        if (known) {
            sess = realloc(sess, (nsess + 1) * sizeof(sess_t));
            sess[nsess++] = (sess_t){h, strdup(a[1]), user_sig(a[1])};
            event("LOGIN_SUCCESS", h, NULL, 0);
        } else {
            event("LOGIN_FAILURE", h, a[1] ? a[1] : "", 43);
        }
    } else if (is(cmd, "LOGOUT_USER")) {
        if ((s = session(a[1]))) {
            drop_session(s);
            add(r, "SUCCESS");
        } else {
            fail(r, "Unknown handle", 3, 52);
        }
    } else if (is(cmd, "GET_MESSAGES")) {
        refresh();
        if (events.n == 0) {
            add(r, "NO_MESSAGES");
        } else {
            list_t t = *r;
            *r = events;
            events = t;
        }
    } else if (is(cmd, "LOOKUP_SERVICE_ID") || is(cmd, "LOOKUP_SERVICE_NAME") || is(cmd, "LOOKUP_SERVICEID_QOS")) {
        if (!refresh())
            fail(r, "No service table", 2, 41);
        else if (!(svc = is(cmd, "LOOKUP_SERVICE_ID") ? find("service", a[1], NULL) : service_by_id(a[1])))
            fail(r, "Unknown service", 3, 70);
        else {
            add(r, "SUCCESS");
            if (is(cmd, "LOOKUP_SERVICEID_QOS"))
                for (int i = 3; i < svc->n; i++)
                    add(r, "%s", svc->s[i]);
            else
                add(r, "%s", svc->s[is(cmd, "LOOKUP_SERVICE_ID") ? 2 : 1]);
        }
    } else if (is(cmd, "LOOKUP_USER_SUBSCRIPTION_LIST") || is(cmd, "LOOKUP_USER_PE_LIST")) {
        int pes = is(cmd, "LOOKUP_USER_PE_LIST");
        if (!refresh())
            fail(r, "No service table", 2, 41);
        else if (!(svc = service_by_id(a[1])))
            fail(r, "Unknown service", 3, 70);
        else if (!(s = session(a[pes ? 3 : 2])))
            fail(r, "Unknown handle", 3, 52);
        else if (pes) {
            long *pe;
            int n = user_pes(s->user, svc->s[1], &pe);
            add(r, "SUCCESS");
            for (int i = 0; i < n; i++)
                add(r, "%ld", pe[i]);
            free(pe);
        } else {
            char *list = NULL;
            size_t size;
            int k = 0;
            FILE *m = open_memstream(&list, &size);
            for (int i = 0; i < nrecs; i++)
                if (holds(&recs[i], s->user, svc->s[1]))
                    fprintf(m, "%s%s", k++ ? " " : "", recs[i].s[3]);
            fclose(m);
            add(r, "SUCCESS");
            add(r, "%s", list);
            free(list);
        }
    } else if (is(cmd, "USAGE_SETUP")) {
        FILE *f = a[1] ? fopen(a[1], "a") : NULL;
        if (!f) {
            fail(r, "Cannot open the usage log", 2, 18);
            return;
        }
        flush_usage();
        if (usage_file)
            fclose(usage_file);
        usage_file = f;
        usage_size = a[2] ? atoi(a[2]) : 1;
        add(r, "SUCCESS");
    } else if (is(cmd, "FLUSH")) {
        flush_usage();
        add(r, "SUCCESS");
    } else if (is(cmd, "VERIFY_SUBSCRIPTION") || is(cmd, "VERIFY_PUBLICATION") || is(cmd, "VERIFY_SUBSCRIPTION_BY_PARENT")) {
        verify(r, a, cmd, lock, len);
    } else {
        fail(r, "Unknown command", 3, 70);
    }
}

JNIEXPORT jobjectArray JNICALL
Java_com_selnono_dacs_jDacsLib_FDacsCommand(JNIEnv *env, jclass cls, jobjectArray argv, jbyteArray data)
{
    char *a[8] = {0};
    int n = argv ? (*env)->GetArrayLength(env, argv) : 0, len = 0;
    unsigned char *lock = NULL;
    list_t r = {0};
    jobjectArray out;
    for (int i = 0; i < n && i < 8; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, argv, i);
        if (js) {
            const char *c = (*env)->GetStringUTFChars(env, js, NULL);
            a[i] = strdup(c);
            (*env)->ReleaseStringUTFChars(env, js, c);
            (*env)->DeleteLocalRef(env, js);
        }
    }
    if (data) {
        len = (*env)->GetArrayLength(env, data);
        lock = malloc(len + 1);
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)lock);
    }
    if (is(a[0], "POLL")) {
        usleep(20000);          /* as a poll on the daemon's socket would wait */
        add(&r, "SUCCESS");
    } else if (is(a[0], "YIELD")) {
        sched_yield();
        add(&r, "SUCCESS");
    } else {
        pthread_mutex_lock(&mu);
        command(&r, a, lock, len);
        pthread_mutex_unlock(&mu);
    }
    out = (*env)->NewObjectArray(env, r.n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < r.n; i++) {
        jstring js = (*env)->NewStringUTF(env, r.s[i]);
        (*env)->SetObjectArrayElement(env, out, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    clear(&r);
    free(r.s);
    free(lock);
    for (int i = 0; i < 8; i++)
        free(a[i]);
    return out;
}
