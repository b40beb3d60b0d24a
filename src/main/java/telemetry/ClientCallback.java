/*
 * Operation run against a connected TelemetryClientImpl. It sends the stored request through the
 * remote service's logTelemetry, then completes the task with a null result.
 */
package telemetry;

import apicall.RemoteOperation;

import client.TelemetryRequest;

import tasks.TaskCompleter;

public final class ClientCallback implements RemoteOperation {

    public final TelemetryRequest request;

    public ClientCallback(TelemetryRequest request) {
        this.request = request;
    }

    @Override
    public final void execute(Object client, Object task) {
        ((TelemetryService) ((TelemetryClientImpl) client).getRemoteService()).logTelemetry(request);
        ((TaskCompleter) task).complete(null);
    }

}
