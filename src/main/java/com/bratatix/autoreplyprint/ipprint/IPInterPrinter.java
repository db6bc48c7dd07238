/*
 * Drives a USB receipt printer through the static AutoReplyPrint bindings, with all methods
 * sharing one static port handle. Each public operation first calls openPortIfNotOpened, which
 * reopens the port when the connection is no longer valid, and then issues native print commands.
 * Several of them return whether the port is still open afterwards rather than the native call's
 * own result. Text columns and dotted lines are rendered to bitmaps by IPPrintUtils and sent as
 * raster images, sized from the printer's reported printable width. printExample chains the other
 * methods into a sample receipt that ends with a feed and a cut.
 */
package com.bratatix.autoreplyprint.ipprint;

import android.graphics.Bitmap;

import static com.bratatix.autoreplyprint.AutoReplyPrint.*;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.Locale;

/**
 * 打印机帮助类
 */
public class IPInterPrinter {

    /**
     * Starts as Pointer.NULL and is replaced whenever the connection check in openPortIfNotOpened
     * fails.
     */
    private static Pointer printerHandle = Pointer.NULL;

    /**
     * Synchronized so that two callers cannot both close and reopen the shared handle at the same
     * time. When the connection is invalid, the old handle is closed and reset. Three fixed USB id
     * strings are then tried in order, each only if the previous attempt left no open port. The
     * method returns whether the handle ended up open, which lets callers bail out early.
     */
    private static synchronized boolean openPortIfNotOpened() {
        if (!INSTANCE.CP_Port_IsConnectionValid(printerHandle)) {
            INSTANCE.CP_Port_Close(printerHandle);
            printerHandle = Pointer.NULL;

            //依次尝试打开已知的USB打印机
            if (!INSTANCE.CP_Port_IsOpened(printerHandle)) {
                printerHandle = INSTANCE.CP_Port_OpenUsb("VID:0x4B43,PID:0x3538", 1);
            }

            if (!INSTANCE.CP_Port_IsOpened(printerHandle)) {
                printerHandle = INSTANCE.CP_Port_OpenUsb("VID:0x4B43,PID:0x3830", 1);
            }

            if (!INSTANCE.CP_Port_IsOpened(printerHandle)) {
                printerHandle = INSTANCE.CP_Port_OpenUsb("VID:0x0FE6,PID:0x811E", 1);
            }
        }
        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    public static boolean cutPaper(){
        if (!openPortIfNotOpened()){
            return  false;
        }

        // The return value is the native half-cut result, not the port state.
        return INSTANCE.CP_Pos_HalfCutPaper(printerHandle);
    }

    public static String getPrinterSerialNo() {
        return "";
    }

    public static String getDeviceModel(){
        return "";
    }

    /**
     * 获取打印机版本
     */
    public static String getPrinterVersion() {
        if (!openPortIfNotOpened()) {
            return "";
        }

        // The firmware text from the helper is trimmed of surrounding whitespace.
        return CP_Printer_GetPrinterFirmwareVersion_Helper.GetPrinterFirmwareVersion(printerHandle).trim();

    }

    /**
     * 获取打印机纸张规格
     */
    public static String getPrinterPaper() {
        if (!openPortIfNotOpened()) {
            return "";
        }

        IntByReference width_mm = new IntByReference(); //打印区域宽度
        IntByReference height_mm = new IntByReference(); //打印区域高度
        IntByReference dots_per_mm = new IntByReference(); // 打印分辨率，即一毫米的点
        if (!INSTANCE.CP_Printer_GetPrinterResolutionInfo(printerHandle, width_mm, height_mm, dots_per_mm)) {
            return "";
        }

        // Only the reported width is used; for example, a width of 80 gives "80mm".
        return String.format(Locale.CHINA, "%dmm", width_mm.getValue());
    }

    public static boolean feedPaper(){

        // Feeds three lines through lineWrap, which is 3 * 32 = 96 dots.
        return lineWrap(3);
    }

    public static boolean printText(String content, float textSize, boolean typeface_bold, boolean typeface_underline) {
        if (!openPortIfNotOpened()) {
            return false;
        }
        // content must be non-null, because endsWith is called on it. A trailing newline is
        // ensured so that each call ends its own line.
        if (!content.endsWith("\n")) {
            content = content + "\n";
        }

            INSTANCE.CP_Pos_SetMultiByteMode(printerHandle);
            INSTANCE.CP_Pos_SetMultiByteEncoding(printerHandle, 1);
            INSTANCE.CP_Pos_SetTextBold(printerHandle, typeface_bold?1:0);
            INSTANCE.CP_Pos_SetTextUnderline(printerHandle, typeface_underline?1:0);
            INSTANCE.CP_Pos_PrintText(printerHandle, content);

        // Reports whether the port is still open, not whether the text was printed.
        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    public static boolean printBarCode(String value, int type, int height, int width, int textposition) {
        if (!openPortIfNotOpened()) {
            return false;
        }

        INSTANCE.CP_Pos_SetBarcodeHeight(printerHandle, height);
        INSTANCE.CP_Pos_SetBarcodeUnitWidth(printerHandle, width);
        INSTANCE.CP_Pos_SetBarcodeReadableTextPosition(printerHandle, textposition);
        // The caller's type is shifted by 65 before it reaches the native call, so printExample's
        // codes 0 to 8 become 65 to 73.
        INSTANCE.CP_Pos_PrintBarcode(printerHandle, type + 65, value);

        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    public static boolean printBitmap(Bitmap bitmap) {

        if (!openPortIfNotOpened()) {
            return false;
        }

        return CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(printerHandle, bitmap.getWidth(), bitmap.getHeight(), bitmap,  2, 0);
    }

    public static boolean openCashBox(){
        if (!openPortIfNotOpened()) {
            return false;
        }

        // Sends the kick command for drawer index 0 and then index 1, both with identical timing
        // arguments.
        INSTANCE.CP_Pos_KickOutDrawer(printerHandle, 0, 100, 100);
        INSTANCE.CP_Pos_KickOutDrawer(printerHandle, 1, 100, 100);

        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    /**
     * Returns the printable width in dots, computed as width in mm times dots per mm; for example,
     * 72 mm at 8 dots/mm gives 576. It falls back to 384 when either the port or the resolution
     * query fails.
     */
    private static int getPrintableWidth(){
        if (!openPortIfNotOpened()) {
            return 384;
        }
        //获取打印机可打印的宽度
        IntByReference width_mm = new IntByReference(); //打印区域宽度
        IntByReference height_mm = new IntByReference(); //打印区域高度
        IntByReference dots_per_mm = new IntByReference(); // 打印分辨率，即一毫米的点
        if (!INSTANCE.CP_Printer_GetPrinterResolutionInfo(printerHandle, width_mm, height_mm, dots_per_mm)) {
            return 384;
        }

        return width_mm.getValue()*dots_per_mm.getValue();
    }

    public static boolean printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlignArr) {
        if (!openPortIfNotOpened()) {
            return false;
        }

        // The row bitmap takes the full printable width, so the column weights divide the whole
        // printable width.
        int bitmapWidth = getPrintableWidth();

        //获取图片
        Bitmap rowBitmap = IPPrintUtils.getColumnsStringBitmap(bitmapWidth, colsTextArr, colsWidthArr, colsAlignArr);

        return CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(printerHandle, rowBitmap.getWidth(), rowBitmap.getHeight(), rowBitmap,  1, 0);
    }

    public static boolean printDottedLine() {
        if (!openPortIfNotOpened()) {
            return false;
        }

        // The line spans the printable width and is 2 pixels high.
        int lineWidth = getPrintableWidth();
        int lineHeight = 2;
        //获取点划线图片
        Bitmap dottedLineBitmap = IPPrintUtils.getDottedLineBitmap(lineWidth, lineHeight);

        //走纸一点
        INSTANCE.CP_Pos_FeedDot(printerHandle, 0);
        // A 10-dot feed is made before and after the image, which leaves space around the line.
        INSTANCE.CP_Pos_FeedDot(printerHandle, 10);

        //打印点划线图片
        CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(printerHandle, dottedLineBitmap.getWidth(), dottedLineBitmap.getHeight(), dottedLineBitmap,  2, 0);

        //走纸一点
        INSTANCE.CP_Pos_FeedDot(printerHandle, 10);

        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    public static boolean setAlignment(int align) {
        if (!openPortIfNotOpened()) {
            return false;
        }

        // The value goes straight to the printer; printExample's labels use 2 for right, 1 for
        // centre and 0 for left.
        return INSTANCE.CP_Pos_SetAlignment(printerHandle, align);
    }

    /**
     * 走纸换行
     * @param line 换行数
     */
    public static boolean lineWrap(int line) {
        // Each line counts as 32 dots, so lineWrap(1) feeds 32 dots and lineWrap(3) feeds 96.
        if (!openPortIfNotOpened()) {
            return false;
        }

        //走纸一点
        INSTANCE.CP_Pos_FeedDot(printerHandle, 0);
        //走纸line*32
        INSTANCE.CP_Pos_FeedDot(printerHandle, line*32);
        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }

    public static boolean printExample() {
        // Every step below checks the port again on its own, and the results of the individual
        // steps are ignored; only the final port state is returned.
        if (!openPortIfNotOpened()) {
            return false;
        }

        openCashBox();

        printDottedLine();

        printText("固件版本: "+getPrinterVersion()+"\n", 24, false, false);
        printText("打印宽度: "+getPrinterPaper()+"\n", 24, false, false);

        printText("printText 正常\n", 24, false, false);
        printText("printText 加粗\n", 24, true, false);
        printText("printText 下划线\n", 24, false, true);

        // Steps through right, centre and then left, which leaves alignment at 0 for the output
        // that follows.
        setAlignment(2);
        printText("setAlignment 右对齐\n", 24, false, false);
        setAlignment(1);
        printText("setAlignment 中对齐\n", 24, false, false);
        setAlignment(0);
        printText("setAlignment 左对齐\n", 24, false, false);

        printDottedLine();
        printDottedLine();

        printText("UPC_A: 12345678901\n", 24, false, false);
        printBarCode("12345678901", 0, 50, 2, 2);
        lineWrap(1);

        printText("UPC_E: 123456\n", 24, false, false);
        printBarCode("123456", 1, 50, 2, 2);
        lineWrap(1);

        printText("EAN_13: 123456789012\n", 24, false, false);
        printBarCode("123456789012", 2, 50, 2, 2);
        lineWrap(1);

        printText("EAN_8: 1234567\n", 24, false, false);
        printBarCode("1234567", 3, 50, 2, 2);
        lineWrap(1);

        printText("CODE_39: 39\n", 24, false, false);
        printBarCode("39", 4, 50, 2, 2);
        lineWrap(1);

        printText("ITF: 25\n", 24, false, false);
        printBarCode("25", 5, 50, 2, 2);
        lineWrap(1);

        printText("CODABAR: A123456A\n", 24, false, false);
        printBarCode("A123456A", 6, 50, 2, 2);
        lineWrap(1);

        printText("CODE_93: 93\n", 24, false, false);
        printBarCode("93", 7, 50, 2, 2);
        lineWrap(1);

        printText("CODE_128: No.123456\n", 24, false, false);
        printBarCode("No.123456", 8, 50, 2, 2);
        lineWrap(1);

        //对齐方式
        setAlignment(2);
        // The same 100-pixel dotted bitmap is printed under each alignment to show how an image is
        // positioned.
        printBitmap(IPPrintUtils.getDottedLineBitmap(100, 2));
        lineWrap(1);

        setAlignment(1);
        printBitmap(IPPrintUtils.getDottedLineBitmap(100, 2));
        lineWrap(1);

        setAlignment(0);
        printBitmap(IPPrintUtils.getDottedLineBitmap(100, 2));
        lineWrap(1);

        String[] colsTitleArr = { "商品名称", "单价", "数量" };
        // Weights of 2:1:1 give the name column half the width. Aligns 0, 1 and 2 map to normal,
        // centre and opposite in getColumnsStringBitmap.
        int[] colsWidthArr = { 2, 1, 1 };
        int[] colsAlignArr = { 0, 1, 2 };

        String[] colsItem1Arr = { "海鲜汤", "78", "1" };
        String[] colsItem2Arr = { "南瓜汤", "58", "1" };
        String[] colsItem3Arr = { "法式焗蜗牛", "88", "1" };
        String[] colsItem4Arr = { "吞拿鱼尼斯沙拉", "68", "1" };
        String[] colsItem5Arr = { "海鲜意粉", "98", "1" };
        String[] colsItem6Arr = { "罗西尼菲力牛排", "188", "1" };
        String[] colsItem7Arr = { "草莓挞", "32", "1" };
        String[] colsItem8Arr = { "香煎三文鱼排配大虾", "128", "1" };
        String[] colsItem9Arr = { "清蒸帝王蟹", "3888", "99" };

        // Each row becomes a separate bitmap, so the rows are sent one image at a time.
        printColumnsString(colsTitleArr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem1Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem2Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem3Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem4Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem5Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem6Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem7Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem8Arr, colsWidthArr, colsAlignArr);
        printColumnsString(colsItem9Arr, colsWidthArr, colsAlignArr);

        // Feeds one line, then three more through feedPaper, before the cut.
        lineWrap(1);
        feedPaper();
       
        cutPaper();
        
       
        return INSTANCE.CP_Port_IsOpened(printerHandle);
    }
}
