/*
 * Client that sends telemetry requests through ApiClientBase, using a static descriptor that joins
 * the name "ClientTelemetry.API", the ClientBuilder factory and a key.
 */
package telemetry;

import android.content.Context;

import api.ApiClientBase;
import api.ApiDescriptor;

import apicall.ApiCall;

import client.TelemetryLogger;
import client.TelemetryOptions;
import client.TelemetryRequest;

import features.ApiFeatures;

import tasks.TaskHandle;

public final class TelemetryClient extends ApiClientBase implements TelemetryLogger {

    public static final ApiDescriptor.Key clientKey = new ApiDescriptor.Key();

    public static final ApiDescriptor.ClientFactory clientBuilder = new ClientBuilder();

    public static final ApiDescriptor api = new ApiDescriptor("ClientTelemetry.API", clientBuilder, clientKey);

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, api, options, ApiClientBase.Settings.DEFAULT);
    }

    /**
     * Wraps each request in a ClientCallback, marks the call with the TELEMETRY feature, and hands
     * it to runCall, whose task handle is returned.
     */
    @Override
    public final TaskHandle log(TelemetryRequest request) {
        ApiCall.Builder builder = ApiCall.builder();
        builder.setFeatures(ApiFeatures.TELEMETRY);
        builder.setAutoResolve(false);
        builder.setOperation(new ClientCallback(request));
        return runCall(builder.build());
    }

}
