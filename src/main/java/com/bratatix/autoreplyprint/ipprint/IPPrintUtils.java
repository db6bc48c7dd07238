/*
 * Renders receipt content into black-on-white ARGB bitmaps for raster printing. One method lays
 * out a row of weighted text columns with StaticLayout, and the other draws a dashed horizontal
 * line. Neither method keeps any state between calls.
 */
package com.bratatix.autoreplyprint.ipprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * <br/>类描述: 自定义打印机打印的工具类
 */
public class IPPrintUtils {

    //打印一行分为多列文字时，返回一个文字图片。每一列都需要指明一个宽度权重、一个对齐方式
    //比如柜台小票上每一行都会有一个商品的 名称/价格/数量 字段
    public static Bitmap getColumnsStringBitmap(int bitmapWidth, String[] colsTextArr, int[] colsWidthWeightArr, int[] colsAlignArr) {
        //列宽度权重
        int colsCount = colsWidthWeightArr.length;
        int colsWidthTotalWeight = 0;
        for (int colsWidthWeight:colsWidthWeightArr) {
            colsWidthTotalWeight += colsWidthWeight;
        }

        //生成列宽度
        int[] colsWidthPixelArr = new int[colsCount];
        for (int i = 0; i < colsCount; i ++){
            // Each column gets its share of the width by proportion; for example, width 384 with
            // weights {2,1,1} (total 4) gives 192, 96 and 96.
            colsWidthPixelArr[i] = Math.round(bitmapWidth * colsWidthWeightArr[i] / colsWidthTotalWeight);
        }
        // The last column takes whatever the others leave, so the widths always sum to
        // bitmapWidth. For example, width 385 with {2,1,1} gives 192, 96 and 97. An empty weight
        // array fails at index -1 here, and a zero total weight fails in the division above.
        colsWidthPixelArr[colsCount-1] = bitmapWidth;
        for (int i = 0; i < colsCount-1; i ++){
            colsWidthPixelArr[colsCount-1] -= colsWidthPixelArr[i];
        }

        //设置关闭抗锯齿和抖动,防止图片失真
        TextPaint itemPaint=new TextPaint();
        itemPaint.setColor(Color.BLACK);
        //像素为单位= 3mm(size) * 8(dpi)
        int dpi = 8;
        // Gives 24 px text, that is 3 mm times 8 dots per mm.
        int textSize = 3 * dpi;
        itemPaint.setTextSize(textSize);

        itemPaint.setAntiAlias(false);
        itemPaint.setDither(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            itemPaint.setHinting(TextPaint.HINTING_OFF);
        }

        //获取每一列文字的StaticLayout
        StaticLayout[] colsLayoutArr = new StaticLayout[colsCount];
        // colsTextArr and colsAlignArr need at least as many entries as the weight array.
        for (int i = 0; i < colsCount; i ++){
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            // A value of 1 centres the text and 2 uses the opposite side (right for left-to-right
            // text); any other value keeps normal alignment.
            switch (colsAlignArr[i]) {
                case 1:
                    align = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            colsLayoutArr[i] = new StaticLayout(colsTextArr[i],itemPaint, colsWidthPixelArr[i],
                    align,1.0f,0.0f,false);
        }

        //获取最大高度
        int bitmapHeight = 0;
        // The row height is that of the tallest column, so wrapped text in any column still fits.
        for (StaticLayout staticLayout : colsLayoutArr) {
            if (bitmapHeight < staticLayout.getHeight()){
                bitmapHeight = staticLayout.getHeight();
            }
        }

        //生成Bitmap
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,Bitmap.Config.ARGB_8888);
        Canvas itemCanvas = new Canvas(bitmap);
        itemCanvas.drawColor(Color.WHITE);
        // Each layout draws at the current origin, and translate then moves right by that column's
        // width, which places the columns side by side.
        for (StaticLayout staticLayout : colsLayoutArr) {
            staticLayout.draw(itemCanvas);
            itemCanvas.translate(staticLayout.getWidth(),0);
        }
        return bitmap;
    }

    //生成一个点划线的Bitmap
    public static Bitmap getDottedLineBitmap(int lineWidth, int lineHeight) {
        //生成Bitmap
        Bitmap bitmap = Bitmap.createBitmap(lineWidth, lineHeight,Bitmap.Config.ARGB_8888);
        Canvas itemCanvas = new Canvas(bitmap);
        itemCanvas.drawColor(Color.WHITE);

        //生成Paint
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is one pixel thicker than the bitmap height so the dashes fill the full
        // height. The intervals alternate 4 pixels drawn with 4 pixels blank.
        paint.setStrokeWidth(lineHeight + 1);
        float intervals[]= new float[]{4.0f, 4.0f};
        PathEffect effects = new DashPathEffect(intervals,0);
        paint.setPathEffect(effects);

        // The line runs along the vertical middle at lineHeight / 2, which is 1 for a height of 2.
        itemCanvas.drawLine(0, lineHeight / 2, lineWidth, lineHeight / 2, paint);

        return bitmap;
    }

}
