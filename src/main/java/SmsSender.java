import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the demo screen's SMS in a thread of its own; DemoScreen reads the outcome
 * from result: 1 sent, 2 clear the text, 3 not sent.
 */
public class SmsSender {
	public static int result = 0;

	/**
	 * Returns before sending; the thread sets result later, so readers poll it. The connection is
	 * closed however sending ends.
	 */
	public void send(final String to, final String text) {
		new Thread() {
			public void run() {
				MessageConnection connection = null;
				try {
					connection = (MessageConnection) Connector.open("sms://" + to);
					TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(text);
					connection.send(message);
					result = 1;
				} catch (Exception e) {
					System.out.println("SMS not sent " + e);
					result = 3;
				} finally {
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
