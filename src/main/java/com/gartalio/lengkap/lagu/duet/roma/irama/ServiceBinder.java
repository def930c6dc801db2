package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Local binder: hands a bound client the service object itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
