package com.milevia.cityparking.utils.compress;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    /**
     * @param path the uncompressed source to fall back on; empty when there is none
     */
    void onError(Throwable e, String path);
}
