/*
 * Stand-in for the calling application, which is another program. It uploads FILE to the
 * temporary file server, sends one request for its text to DordaNia.sQueue, prints the reply
 * and, when the code is CODE_OK, the text that the reply names.
 * Start: java -cp target/dordania.jar stubs/Request.java FILE [SETTINGS]
 */
package stubs;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;

import dordania.DordaNia;
import dordania.Worker;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

import tempServer.Response;
import tempServer.TempServer;

public class Request {

    /**
     * Publishes message to DordaNia.sQueue with a fresh reply queue and waits for its reply.
     */
    public static JSONObject call(String message) throws Exception {
        try (Connection connection = DordaNia.connect()) {
            Channel channel = connection.createChannel();
            String replyQueue = channel.queueDeclare().getQueue();
            String correlationId = UUID.randomUUID().toString();
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue).build();
            QueueingConsumer consumer = new QueueingConsumer(channel);
            channel.basicConsume(replyQueue, true, consumer);
            channel.basicPublish("", DordaNia.sQueue, props, message.getBytes("UTF-8"));
            while (true) {
                QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                if (correlationId.equals(delivery.getProperties().getCorrelationId())) {
                    return new JSONObject(new String(delivery.getBody(), "UTF-8"));
                }
            }
        }
    }

    /**
     * Uploads data and asks for the text of it, read as a file with that extension.
     */
    public static JSONObject request(byte[] data, String extension) throws Exception {
        try (TempServer ts = new TempServer(DordaNia.tempServer)) {
            Response uplResp = ts.upload(data);
            return call(message(uplResp.getIdentifier(), uplResp.getKey(), extension));
        }
    }

    /**
     * Asks for the text of file, read as the format that its name's extension gives.
     */
    public static JSONObject request(File file) throws Exception {
        String name = file.getName();
        return request(Files.readAllBytes(file.toPath()), name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * The JSON request that Worker reads.
     */
    public static String message(String id, String key, String extension) {
        return new JSONObject().put("id", id).put("key", key).put("extension", extension).toString();
    }

    /**
     * Downloads the text that a CODE_OK reply names.
     */
    public static String text(JSONObject reply) throws Exception {
        try (TempServer ts = new TempServer(DordaNia.tempServer)) {
            File file = ts.download(reply.getString("id"), reply.getString("key"), UUID.randomUUID().toString() + ".txt");
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        }
    }

    public static void main(String[] args) throws Exception {
        DordaNia.load(args.length > 1 ? args[1] : "dordania.properties");
        JSONObject reply = request(new File(args[0]));
        System.out.println(reply.toString(2));
        if (reply.getInt("code") == Worker.CODE_OK) {
            System.out.println(text(reply));
        }
    }
}
