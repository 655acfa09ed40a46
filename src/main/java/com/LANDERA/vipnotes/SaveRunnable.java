/*
 * Worker-thread half of saveAsync: it runs commitCrop off the UI thread, then posts SaveFinisher;
 * host is used only for SaveFinisher's isFinishing check.
 */
package com.LANDERA.vipnotes;

class SaveRunnable implements Runnable {
    // lets you call a ActivityFilePic's method from a thread.
    final ActivityFilePic pic;
    final boolean closeAfter;
    final BaseActivity host;

    SaveRunnable(ActivityFilePic pic, boolean closeAfter, BaseActivity host) {
        this.pic = pic;
        this.closeAfter = closeAfter;
        this.host = host;
    }

    public void run() {
        pic.commitCrop();
        pic.runOnUiThread(new SaveFinisher(this));
    }
}
