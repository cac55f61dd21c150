package com.teldavik.rw.rwtelephony;

/** The answer of IHorseshoeService: the URI to dial, or empty to cancel. */
interface IHorseshoeCallback {
    void onResult(String result, in Bundle extras);
}
