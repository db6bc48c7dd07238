/*
 * Shows three buttons that each print the same fixed sample sales ticket in a different way. The
 * first two render it with PrintContents.getSampleBitmap at widths 384 and 576 and hand the bitmap
 * to PrintFileUtils.printBitmap. The third writes it to a PDF with generateSamplePdf and passes
 * the returned path to PrintFileUtils.printFile. onCreateView must run first, because it assigns
 * the button fields that onClick compares against.
 */
package com.bratatix.autoreplyprint.sample.Activitys.ui.samples;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.sample.Activitys.ui.files.PrintFileUtils;
import com.bratatix.autoreplyprint.sample.R;

public class SamplesFragment extends Fragment implements View.OnClickListener {

    private Button buttonPrintSample1;
    private Button buttonPrintSample2;
    private Button buttonPrintSample3;

    /**
     * Dispatches by comparing the view's reference with the stored buttons; a view that is none of
     * them does nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == buttonPrintSample1) {
            PrintContents.SalesTicket salesTicket = new PrintContents.SalesTicket();
            // A 384-pixel width gives columns of 38 for num, 76 each for price and amount, and 194
            // for name, and the eight items below give a total of 738.
            salesTicket.width = 384;
            salesTicket.title = "结账单";
            salesTicket.head = "服务台：1号\r\n收银员：2号\r\n桌台：3号\r\n序号：120 #1\r\n时间：2020-12-07 15:39\r\n";
            salesTicket.tail = "谢谢惠顾\r\nxx省xx市xx区xx路xx号\r\n";
            salesTicket.invoice = "01017151";
            salesTicket.items.add(new PrintContents.SalesItem("海鲜汤", 1, 78, 78));
            salesTicket.items.add(new PrintContents.SalesItem("南瓜汤", 1, 58, 58));
            salesTicket.items.add(new PrintContents.SalesItem("法式焗蜗牛", 1, 88, 88));
            salesTicket.items.add(new PrintContents.SalesItem("吞拿鱼尼斯沙拉", 1, 68, 68));
            salesTicket.items.add(new PrintContents.SalesItem("海鲜意粉", 1, 98, 98));
            salesTicket.items.add(new PrintContents.SalesItem("罗西尼菲力牛排", 1, 188, 188));
            salesTicket.items.add(new PrintContents.SalesItem("草莓挞", 1, 32, 32));
            salesTicket.items.add(new PrintContents.SalesItem("香煎三文鱼排配大虾", 1, 128, 128));
            Bitmap bitmap = PrintContents.getSampleBitmap(salesTicket);

            PrintFileUtils.printBitmap(bitmap, getActivity(), null);

        } else if (view == buttonPrintSample2) {
            // Same ticket content as the first button; only the width changes.
            PrintContents.SalesTicket salesTicket = new PrintContents.SalesTicket();
            // At 576 pixels the integer truncation gives num 57, price 115, amount 115 and name
            // 289, so every column is wider than in the first sample.
            salesTicket.width = 576;
            salesTicket.title = "结账单";
            salesTicket.head = "服务台：1号\r\n收银员：2号\r\n桌台：3号\r\n序号：120 #1\r\n时间：2020-12-07 15:39\r\n";
            salesTicket.tail = "谢谢惠顾\r\nxx省xx市xx区xx路xx号\r\n";
            salesTicket.invoice = "01017151";
            salesTicket.items.add(new PrintContents.SalesItem("海鲜汤", 1, 78, 78));
            salesTicket.items.add(new PrintContents.SalesItem("南瓜汤", 1, 58, 58));
            salesTicket.items.add(new PrintContents.SalesItem("法式焗蜗牛", 1, 88, 88));
            salesTicket.items.add(new PrintContents.SalesItem("吞拿鱼尼斯沙拉", 1, 68, 68));
            salesTicket.items.add(new PrintContents.SalesItem("海鲜意粉", 1, 98, 98));
            salesTicket.items.add(new PrintContents.SalesItem("罗西尼菲力牛排", 1, 188, 188));
            salesTicket.items.add(new PrintContents.SalesItem("草莓挞", 1, 32, 32));
            salesTicket.items.add(new PrintContents.SalesItem("香煎三文鱼排配大虾", 1, 128, 128));
            Bitmap bitmap = PrintContents.getSampleBitmap(salesTicket);
            PrintFileUtils.printBitmap(bitmap, getActivity(), null);

        } else  if (view == buttonPrintSample3) {
            // Same ticket at width 384, but it is written to a PDF instead of a bitmap.
            PrintContents.SalesTicket salesTicket = new PrintContents.SalesTicket();
            salesTicket.width = 384;
            salesTicket.title = "结账单";
            salesTicket.head = "服务台：1号\r\n收银员：2号\r\n桌台：3号\r\n序号：120 #1\r\n时间：2020-12-07 15:39\r\n";
            salesTicket.tail = "谢谢惠顾\r\nxx省xx市xx区xx路xx号\r\n";
            salesTicket.invoice = "01017151";
            salesTicket.items.add(new PrintContents.SalesItem("海鲜汤", 1, 78, 78));
            salesTicket.items.add(new PrintContents.SalesItem("南瓜汤", 1, 58, 58));
            salesTicket.items.add(new PrintContents.SalesItem("法式焗蜗牛", 1, 88, 88));
            salesTicket.items.add(new PrintContents.SalesItem("吞拿鱼尼斯沙拉", 1, 68, 68));
            salesTicket.items.add(new PrintContents.SalesItem("海鲜意粉", 1, 98, 98));
            salesTicket.items.add(new PrintContents.SalesItem("罗西尼菲力牛排", 1, 188, 188));
            salesTicket.items.add(new PrintContents.SalesItem("草莓挞", 1, 32, 32));
            salesTicket.items.add(new PrintContents.SalesItem("香煎三文鱼排配大虾", 1, 128, 128));
            // generateSamplePdf returns null below API 19 or when the write fails, and the result
            // goes to printFile exactly as returned.
            String pdfFilePath = PrintContents.generateSamplePdf(salesTicket);
            PrintFileUtils.printFile(pdfFilePath, getActivity(),null);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflates the layout without attaching it, because the fragment framework attaches the
        // returned view itself.
        View root = inflater.inflate(R.layout.fragment_samples, container, false);

        buttonPrintSample1 = root.findViewById(R.id.buttonPrintSample1);
        buttonPrintSample2 = root.findViewById(R.id.buttonPrintSample2);
        buttonPrintSample3 = root.findViewById(R.id.buttonPrintSample3);

        // The fragment is the single listener for all three buttons, which is why onClick compares
        // the view against each field.
        buttonPrintSample1.setOnClickListener(this);
        buttonPrintSample2.setOnClickListener(this);
        buttonPrintSample3.setOnClickListener(this);

        return root;
    }
}
