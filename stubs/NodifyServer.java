// Stand-in for the game's push server, to try NodifyService on this machine:
// java stubs/NodifyServer.java PORT [TEXT...]
// Sends each text once, from its arguments first, then from the lines typed on its input.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;

public class NodifyServer
{
	public static void main(String[] args) throws Exception
	{
		Charset gb2312 = Charset.forName("GB2312");
		LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<String>();
		for(int i = 1; i < args.length; i++)
		{
			texts.add(args[i]);
		}
		Thread input = new Thread(() ->
		{
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				for(String line; (line = reader.readLine()) != null; )
				{
					texts.add(line);
				}
			}
			catch (Exception e)
			{
			}
		});
		input.setDaemon(true);
		input.start();
		
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalSocketAddress());
		while(true)
		{
			try (Socket socket = server.accept())
			{
				// request: account in GB2312 from offset 69, zero-ended
				byte[] request = socket.getInputStream().readNBytes(101);
				int end = 69;
				while(end < request.length && request[end] != 0)
				{
					end++;
				}
				System.out.println("account: " + new String(request, 69, end - 69, gb2312));
				
				// reply: text length + 1 at offset 5, low byte first, then "TEXT:WHEN" from offset 9
				byte[] reply = new byte[265];
				String text = texts.poll();
				if(text != null)
				{
					byte[] bytes = (text + ":" + System.currentTimeMillis()).getBytes(gb2312);
					int len = Math.min(bytes.length, 256);
					ByteBuffer.wrap(reply, 5, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(len + 1);
					System.arraycopy(bytes, 0, reply, 9, len);
					System.out.println("sent: " + text);
				}
				socket.getOutputStream().write(reply);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
	}
}
