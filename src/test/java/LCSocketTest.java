/*
 * Tests LCSocket against a loopback ServerSocket that plays the server's part. Each test gets a
 * fresh listening socket in setUp, and start() connects the client and checks the 11-byte
 * registration text "801,-1,8888". The server side then writes packets as one length byte followed
 * by the content. expect() keeps calling LClientRcv while it returns -100, until a whole packet
 * arrives. tearDown stops the client before closing the listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LCSocketTest {
	
	ServerSocket server=null;
	Socket peer=null;
	DataInputStream fromClient=null;
	LCSocket s=new LCSocket();
	LCSocket.DataOut out=s.new DataOut();
	
	@Before
	public void setUp() throws Exception{
		// Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
		server=new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}
	
	@After
	public void tearDown() throws Exception{
		s.LClientStop();
		server.close();
	}
	//连接测试服务器并读出注册信息
	void start() throws Exception{
		assertEquals(0, s.LClientStart("127.0.0.1", ""+server.getLocalPort(), "801", "-1"));
		peer=server.accept();
		fromClient=new DataInputStream(peer.getInputStream());
		assertEquals("801,-1,8888", read(11));
	}
	//服务器读取客户端发来的n个字节
	String read(int n) throws Exception{
		byte[] b=new byte[n];
		fromClient.readFully(b);
		return new String(b);
	}
	//一次写出多个数据包：长度字节加内容
	void send(String... texts) throws Exception{
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		for(String t:texts){
			byte[] d=t.getBytes();
			// write(int) keeps only the low 8 bits, so each text must be at most 255 bytes; the
			// 100-byte texts below fit.
			b.write(d.length);
			b.write(d);
		}
		peer.getOutputStream().write(b.toByteArray());
	}
	//反复接收，直到得到一个完整数据包
	void expect(String text){
		int r=-100;
		// After 20 tries that all return -100, r stays -100 and the length assertion fails.
		for(int i=0;i<20 && r==-100;i++){
			r=s.LClientRcv(out);
		}
		assertEquals(text.length(), r);
		assertEquals(text, out.toString());
	}
	
	@Test
	public void register() throws Exception{
		start();
		// Binding and then closing gives a port with no listener, so LClientStart must return -1
		// and set an error.
		ServerSocket closed=new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		LCSocket other=new LCSocket();
		assertEquals(-1, other.LClientStart("127.0.0.1", ""+closed.getLocalPort(), "801", "-1"));
		assertNotNull(other.LClientGetError());
	}
	
	@Test
	public void receiveAndHandshake() throws Exception{
		start();
		send("hello", "call 8001 from 13800138000");
		expect("hello");
		expect("call 8001 from 13800138000");
		//多字节字符被拆在两次读取之间
		byte[] cn="呼叫8001".getBytes();
		peer.getOutputStream().write(cn.length);
		// Only the first 4 bytes are sent, so the packet is incomplete and receive must return
		// -100 until the rest arrives.
		peer.getOutputStream().write(cn, 0, 4);
		assertEquals(-100, s.LClientRcv(out));
		peer.getOutputStream().write(cn, 4, cn.length-4);
		expect("呼叫8001");
		send("TRY_REQ");
		expect("TRY_REQ");
		// On receiving TRY_REQ the client answers with TRY_REP, which is read here as 7 bytes.
		assertEquals("TRY_REP", read(7));
	}
	
	@Test
	public void errors() throws Exception{
		start();
		assertEquals(-100, s.LClientRcv(out));
		assertEquals("未读取到数据", s.LClientGetError());
		peer.close();
		assertEquals(-201, s.LClientRcv(out));
		assertEquals("可能socket关闭", s.LClientGetError());
	}
	
	@Test
	public void splitPacketComesOutWhole() throws Exception{
		start();
		String[] texts=new String[12];
		for(int i=0;i<texts.length;i++){
			// Twelve 100-byte packets give 1212 bytes in one write, so each expect checks that
			// packets come out whole and in order.
			texts[i]=String.valueOf((char)('a'+i)).repeat(100);
		}
		send(texts);
		for(String t:texts){
			expect(t);
		}
	}
}
