package com.LANDERA.vipnotes;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ExpTest extends AppTest {
    static byte[] pdf(int pages) {
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        java.util.List<Integer> off = new java.util.ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        String[] objs = new String[2 + pages];
        objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objs[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        for (int i = 0; i < pages; i++) objs[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>";
        for (int i = 0; i < objs.length; i++) { off.add(b.length()); b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n"); }
        int x = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(x).append("\n%%EOF\n");
        return b.toString().getBytes();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfNative() throws Exception {
        java.io.File f = new java.io.File(app().getCacheDir(), "a.pdf");
        java.nio.file.Files.write(f.toPath(), pdf(3));
        try {
            android.graphics.pdf.PdfRenderer r = new android.graphics.pdf.PdfRenderer(android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY));
            System.out.println("PAGES " + r.getPageCount());
        } catch (Throwable e) { System.out.println("FAIL " + e); }
        try {
            android.graphics.Movie m = android.graphics.Movie.decodeByteArray(new byte[]{'G','I','F','8','9','a'}, 0, 6);
            System.out.println("MOVIE " + m);
        } catch (Throwable e) { System.out.println("MFAIL " + e); }
    }

    @Test
    public void pdfLegacy() throws Exception {
        pdfNative();
    }
}
