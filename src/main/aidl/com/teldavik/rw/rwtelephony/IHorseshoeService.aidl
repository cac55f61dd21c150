package com.teldavik.rw.rwtelephony;

import com.teldavik.rw.rwtelephony.IHorseshoeCallback;

/** The carrier app's horseshoe service: how an outgoing number is to be dialed. */
interface IHorseshoeService {
    void horseshoe(String number, in Bundle extras, IHorseshoeCallback callback);
}
