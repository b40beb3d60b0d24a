/*
 * Factory that TelemetryClient passes to its ApiDescriptor. create builds a TelemetryClientImpl
 * and casts options to TelemetryOptions, so any other options type throws ClassCastException.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiDescriptor;

import apicall.ConnectionFailureListener;
import apicall.ConnectionListener;

import client.ClientConfig;
import client.TelemetryOptions;

public final class ClientBuilder extends ApiDescriptor.ClientFactory {
    @Override
    public final ApiDescriptor.Client create(Context context, Looper looper, ClientConfig config, Object options, ConnectionListener connectionListener, ConnectionFailureListener failureListener) {
        return new TelemetryClientImpl(context, looper, config, (TelemetryOptions) options, connectionListener, failureListener);
    }

}
