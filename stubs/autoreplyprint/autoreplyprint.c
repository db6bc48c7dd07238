/*
 * Stand-in for the printer maker's native library "autoreplyprint" and the printers behind it,
 * neither of which can be had here. It exports the functions that AutoReplyPrint and NZPrivate bind.
 *
 * Attached printers: the environment variable AUTOREPLYPRINT_STUB_PRINTERS, a ';'-separated list of
 * type:address (type "com" or "usb"), read on every call. Only those ports can be opened, and a
 * port whose printer is no longer listed stops being a valid connection.
 * Output: every byte a port receives is appended to the file AUTOREPLYPRINT_STUB_DIR/<address with
 * each non-alphanumeric character as '_'>; the memory-buffer port keeps its bytes in memory.
 * Print calls send ESC/POS: FS & (multibyte mode), FS C n (encoding), ESC E n (bold), ESC - n
 * (underline), ESC a n (alignment), GS h/w/H n and GS k m n data (barcodes), ESC J n (dot feed),
 * GS V 1 (cut), ESC p m t1 t2 (drawer, times in 2 ms units), GS ( K 2 0 0x32 n (speed),
 * GS ( K 2 0 0x31 n (density), ESC c 0 n (paper type), GS v 0 0 xL xH yL yH data (raster image,
 * 1 bit a dot, MSB first). Compression 1 sends the raster as GS v 1 0 xL xH yL yH, then per line
 * a 2-byte little-endian length and the line packed with PackBits.
 * The printer is an idle, connected one: 72 mm printable width, 8 dots per mm, firmware
 * FIRMWARE below, battery BATTERY percent; a serial number set through it is the one it reports.
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FIRMWARE "STUB-1.0.0"
#define WIDTH_MM 72
#define DOTS_PER_MM 8
#define BATTERY 90
#define MAX_PORTS 64

typedef struct {
    int memory;
    char type[8];
    char address[256];
    unsigned char *data;
    int length;
    int capacity;
} port_t;

static port_t *ports[MAX_PORTS];
static int debug_enabled;
static char log_path[1024];
static char serial_number[64] = "00000001";

static void log_call(const char *function)
{
    FILE *f;
    if (debug_enabled && log_path[0] && (f = fopen(log_path, "a")) != NULL) {
        fprintf(f, "%s\n", function);
        fclose(f);
    }
}
#define LOG() log_call(__func__)

void CP_Logger_SetDebugEnabled(int enabled) { debug_enabled = enabled; }

void CP_Logger_SetLogToFile(const char *path) { snprintf(log_path, sizeof log_path, "%s", path ? path : ""); }

/* Calls fn for each attached printer of the type; stops and returns 1 when fn returns 1. */
static int each_printer(const char *type, int (*fn)(const char *address, void *arg), void *arg)
{
    const char *list = getenv("AUTOREPLYPRINT_STUB_PRINTERS");
    char entry[300];
    size_t n = strlen(type);
    while (list && *list) {
        const char *end = strchr(list, ';');
        size_t len = end ? (size_t)(end - list) : strlen(list);
        if (len < sizeof entry) {
            memcpy(entry, list, len);
            entry[len] = 0;
            if (strncmp(entry, type, n) == 0 && entry[n] == ':' && fn(entry + n + 1, arg)) {
                return 1;
            }
        }
        list = end ? end + 1 : NULL;
    }
    return 0;
}

static int same_address(const char *address, void *arg) { return strcmp(address, (const char *)arg) == 0; }

static int attached(const char *type, const char *address) { return address && each_printer(type, same_address, (void *)address); }

typedef struct { char *buffer; int length; int used; } names_t;

static int add_name(const char *address, void *arg)
{
    names_t *names = arg;
    int len = (int)strlen(address) + 1;
    if (names->buffer && names->used + len <= names->length) {
        memcpy(names->buffer + names->used, address, len);
    }
    names->used += len;
    return 0;
}

static int enum_ports(const char *type, char *buffer, int length)
{
    names_t names = { buffer, length, 0 };
    each_printer(type, add_name, &names);
    return names.used;
}

int CP_Port_EnumCom(char *buffer, int length) { LOG(); return enum_ports("com", buffer, length); }

int CP_Port_EnumUsb(char *buffer, int length) { LOG(); return enum_ports("usb", buffer, length); }

static int is_open(port_t *port)
{
    for (int i = 0; port && i < MAX_PORTS; i++) {
        if (ports[i] == port) {
            return 1;
        }
    }
    return 0;
}

static port_t *add_port(port_t *port)
{
    for (int i = 0; i < MAX_PORTS; i++) {
        if (!ports[i]) {
            return ports[i] = port;
        }
    }
    free(port);
    return NULL;
}

static port_t *open_port(const char *type, const char *address)
{
    port_t *port;
    if (!attached(type, address) || (port = calloc(1, sizeof *port)) == NULL) {
        return NULL;
    }
    snprintf(port->type, sizeof port->type, "%s", type);
    snprintf(port->address, sizeof port->address, "%s", address);
    return add_port(port);
}

void *CP_Port_OpenCom(const char *name, int baudrate, int flowcontrol, int autoreplymode)
{
    LOG();
    (void)autoreplymode;
    return baudrate > 0 && (flowcontrol == 0 || flowcontrol == 2) ? open_port("com", name) : NULL;
}

void *CP_Port_OpenUsb(const char *name, int autoreplymode) { LOG(); (void)autoreplymode; return open_port("usb", name); }

void *CP_Port_OpenMemoryBuffer(int maxlen)
{
    port_t *port;
    LOG();
    if (maxlen <= 0 || (port = calloc(1, sizeof *port)) == NULL) {
        return NULL;
    }
    port->memory = 1;
    port->capacity = maxlen;
    if ((port->data = malloc(maxlen)) == NULL) {
        free(port);
        return NULL;
    }
    return add_port(port);
}

static int put(port_t *port, const void *bytes, int count)
{
    if (!is_open(port) || count < 0) {
        return 0;
    }
    if (port->memory) {
        if (port->length + count > port->capacity) {
            return 0;
        }
        memcpy(port->data + port->length, bytes, count);
        port->length += count;
        return 1;
    }
    char path[2048];
    const char *dir = getenv("AUTOREPLYPRINT_STUB_DIR");
    mkdir(dir ? dir : ".", 0777);
    int n = snprintf(path, sizeof path, "%s/", dir ? dir : ".");
    for (const char *c = port->address; *c && n < (int)sizeof path - 1; c++) {
        path[n++] = ((*c >= '0' && *c <= '9') || (*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z')) ? *c : '_';
    }
    path[n] = 0;
    FILE *f = fopen(path, "ab");
    if (!f) {
        return 0;
    }
    int ok = fwrite(bytes, 1, count, f) == (size_t)count;
    return fclose(f) == 0 && ok;
}

int CP_Port_Write(port_t *port, const unsigned char *buffer, int count, int timeout)
{
    LOG();
    (void)timeout;
    return put(port, buffer, count) ? count : -1;
}

int CP_Port_Close(port_t *port)
{
    LOG();
    for (int i = 0; port && i < MAX_PORTS; i++) {
        if (ports[i] == port) {
            ports[i] = NULL;
            free(port->data);
            free(port);
            return 1;
        }
    }
    return 0;
}

int CP_Port_IsOpened(port_t *port) { LOG(); return is_open(port); }

int CP_Port_IsConnectionValid(port_t *port)
{
    LOG();
    return is_open(port) && (port->memory || attached(port->type, port->address));
}

void *CP_Port_GetMemoryBufferDataPointer(port_t *port) { LOG(); return is_open(port) ? port->data : NULL; }

int CP_Port_GetMemoryBufferDataLength(port_t *port) { LOG(); return is_open(port) ? port->length : 0; }

int CP_Port_ClearMemoryBufferData(port_t *port)
{
    LOG();
    if (!is_open(port) || !port->memory) {
        return 0;
    }
    port->length = 0;
    return 1;
}

/* Sends count bytes given as ints. */
static int cmd(port_t *port, int count, ...)
{
    unsigned char bytes[16];
    va_list args;
    va_start(args, count);
    for (int i = 0; i < count; i++) {
        bytes[i] = (unsigned char)va_arg(args, int);
    }
    va_end(args);
    return put(port, bytes, count);
}

int CP_Pos_SetMultiByteMode(port_t *port) { LOG(); return cmd(port, 2, 0x1C, '&'); }

int CP_Pos_SetMultiByteEncoding(port_t *port, int encoding) { LOG(); return cmd(port, 3, 0x1C, 'C', encoding); }

int CP_Pos_SetTextBold(port_t *port, int bold) { LOG(); return cmd(port, 3, 0x1B, 'E', bold); }

int CP_Pos_SetTextUnderline(port_t *port, int underline) { LOG(); return cmd(port, 3, 0x1B, '-', underline); }

int CP_Pos_PrintText(port_t *port, const char *text) { LOG(); return text && put(port, text, (int)strlen(text)); }

int CP_Pos_SetAlignment(port_t *port, int alignment) { LOG(); return alignment >= 0 && alignment <= 2 && cmd(port, 3, 0x1B, 'a', alignment); }

int CP_Pos_SetBarcodeHeight(port_t *port, int height) { LOG(); return cmd(port, 3, 0x1D, 'h', height); }

int CP_Pos_SetBarcodeUnitWidth(port_t *port, int width) { LOG(); return cmd(port, 3, 0x1D, 'w', width); }

int CP_Pos_SetBarcodeReadableTextPosition(port_t *port, int position) { LOG(); return cmd(port, 3, 0x1D, 'H', position); }

int CP_Pos_PrintBarcode(port_t *port, int type, const char *value)
{
    LOG();
    int len = value ? (int)strlen(value) : 0;
    return type >= 65 && type <= 73 && len > 0 && len < 256 && cmd(port, 4, 0x1D, 'k', type, len) && put(port, value, len);
}

int CP_Pos_SetPrintSpeed(port_t *port, int speed) { LOG(); return cmd(port, 7, 0x1D, '(', 'K', 2, 0, 0x32, speed); }

int CP_Pos_SetPrintDensity(port_t *port, int density) { LOG(); return cmd(port, 7, 0x1D, '(', 'K', 2, 0, 0x31, density); }

int CP_Pos_SetPaperType(port_t *port, int paper_type) { LOG(); return paper_type >= 1 && paper_type <= 3 && cmd(port, 4, 0x1B, 'c', '0', paper_type); }

int CP_Pos_FeedDot(port_t *port, int dots)
{
    LOG();
    int ok = 1;
    do {
        int n = dots > 255 ? 255 : dots;
        ok = ok && cmd(port, 3, 0x1B, 'J', n);
        dots -= n;
    } while (dots > 0);
    return ok;
}

int CP_Pos_HalfCutPaper(port_t *port) { LOG(); return cmd(port, 3, 0x1D, 'V', 1); }

int CP_Pos_KickOutDrawer(port_t *port, int drawer, int on_ms, int off_ms)
{
    LOG();
    return (drawer == 0 || drawer == 1) && cmd(port, 5, 0x1B, 'p', drawer, on_ms / 2, off_ms / 2);
}

int CP_Pos_QueryPrintResult(port_t *port, int timeout_ms) { LOG(); (void)timeout_ms; return is_open(port); }

/* Packs one line with PackBits into out; returns the packed length. */
static int packbits(const unsigned char *in, int n, unsigned char *out)
{
    int o = 0;
    for (int i = 0; i < n;) {
        int run = 1;
        while (i + run < n && run < 128 && in[i + run] == in[i]) {
            run++;
        }
        if (run > 1) {
            out[o++] = (unsigned char)(1 - run);
            out[o++] = in[i];
            i += run;
        } else {
            int lit = 1;
            while (i + lit < n && lit < 128 && (i + lit + 1 >= n || in[i + lit] != in[i + lit + 1])) {
                lit++;
            }
            out[o++] = (unsigned char)(lit - 1);
            memcpy(out + o, in + i, lit);
            o += lit;
            i += lit;
        }
    }
    return o;
}

int CP_Pos_PrintRasterImageFromData(port_t *port, int dstw, int dsth, const uint32_t *argb, int width, int height,
                                    int binaryzation_method, int compression_method)
{
    static const int bayer[4][4] = { { 0, 8, 2, 10 }, { 12, 4, 14, 6 }, { 3, 11, 1, 9 }, { 15, 7, 13, 5 } };
    LOG();
    if (!is_open(port) || !argb || width <= 0 || height <= 0 || dstw <= 0 || dsth <= 0 || dstw > 0xFFFF * 8 || dsth > 0xFFFF
        || binaryzation_method < 0 || binaryzation_method > 2 || compression_method < 0 || compression_method > 1) {
        return 0;
    }
    int bpl = (dstw + 7) / 8;
    int *gray = malloc(sizeof(int) * dstw * dsth);
    unsigned char *bits = calloc((size_t)bpl * dsth, 1);
    unsigned char *packed = malloc(bpl * 2 + 2);
    int ok = gray && bits && packed;
    for (int y = 0; ok && y < dsth; y++) {
        for (int x = 0; x < dstw; x++) {
            uint32_t c = argb[(int64_t)y * height / dsth * width + (int64_t)x * width / dstw];
            int a = c >> 24, l = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            gray[y * dstw + x] = (l * a + 255 * (255 - a)) / 255;
        }
    }
    for (int y = 0; ok && y < dsth; y++) {
        for (int x = 0; x < dstw; x++) {
            int g = gray[y * dstw + x];
            int black = binaryzation_method == 1 ? g < bayer[y & 3][x & 3] * 16 + 8 : g < 128;
            if (binaryzation_method == 2) {
                int err = g - (black ? 0 : 255);
                if (x + 1 < dstw) gray[y * dstw + x + 1] += err * 7 / 16;
                if (y + 1 < dsth) {
                    if (x > 0) gray[(y + 1) * dstw + x - 1] += err * 3 / 16;
                    gray[(y + 1) * dstw + x] += err * 5 / 16;
                    if (x + 1 < dstw) gray[(y + 1) * dstw + x + 1] += err / 16;
                }
            }
            if (black) {
                bits[y * bpl + x / 8] |= 0x80 >> (x & 7);
            }
        }
    }
    ok = ok && cmd(port, 8, 0x1D, 'v', compression_method ? '1' : '0', 0, bpl & 0xFF, bpl >> 8, dsth & 0xFF, dsth >> 8);
    for (int y = 0; ok && y < dsth && compression_method; y++) {
        int n = packbits(bits + y * bpl, bpl, packed + 2);
        packed[0] = n & 0xFF;
        packed[1] = n >> 8;
        ok = put(port, packed, n + 2);
    }
    ok = ok && (compression_method || put(port, bits, bpl * dsth));
    free(gray);
    free(bits);
    free(packed);
    return ok;
}

int CP_Printer_GetPrinterResolutionInfo(port_t *port, int *width_mm, int *height_mm, int *dots_per_mm)
{
    LOG();
    if (!is_open(port) || port->memory) {
        return 0;
    }
    *width_mm = WIDTH_MM;
    *height_mm = 0;
    *dots_per_mm = DOTS_PER_MM;
    return 1;
}

static int copy_string(port_t *port, const char *value, char *buffer, int length)
{
    if (!is_open(port) || port->memory || !buffer || length <= (int)strlen(value)) {
        return 0;
    }
    strcpy(buffer, value);
    return 1;
}

int CP_Printer_GetPrinterFirmwareVersion(port_t *port, char *buffer, int length) { LOG(); return copy_string(port, FIRMWARE, buffer, length); }

int CP_Printer_GetPrinterSerialNumber(port_t *port, char *buffer, int length) { LOG(); return copy_string(port, serial_number, buffer, length); }

int CP_Printer_GetPrinterStatusInfo(port_t *port, int64_t *error_status, int64_t *info_status)
{
    LOG();
    if (!is_open(port) || port->memory) {
        return 0;
    }
    *error_status = 0;
    *info_status = 0x40 | 0x80; /* idle when printing and when receiving */
    return 1;
}

int CP_Printer_GetPrinterBatteryLevel(port_t *port, int *level)
{
    LOG();
    if (!is_open(port) || port->memory) {
        return 0;
    }
    *level = BATTERY;
    return 1;
}

int CP_Proto_SetSystemNameAndSerialNumber(port_t *port, const char *name, const char *serial)
{
    LOG();
    if (!is_open(port) || port->memory || !name || !serial || strlen(serial) >= sizeof serial_number) {
        return 0;
    }
    strcpy(serial_number, serial);
    return 1;
}

int CP_Proto_SetBluetoothNameAndPassword(port_t *port, const char *name, const char *password)
{
    LOG();
    return is_open(port) && !port->memory && name && password;
}
