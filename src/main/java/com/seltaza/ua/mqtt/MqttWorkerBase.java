/*
 * Receiver that Mqtt uses for valid packets, log lines and lost connections.
 */
package com.seltaza.ua.mqtt;

public interface MqttWorkerBase
{
    void handle(Packet packet);

    void log(String tag, String message);

    void connectionLost();
}
