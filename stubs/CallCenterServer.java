//呼叫中心服务器的简易替身，不是真正的服务器，只为让客户端能启动和使用。
//监听7628端口，接受一个客户端，打印客户端发来的数据，
//把标准输入的每一行作为一个数据包（一个长度字节加内容）发给客户端，标准输入结束时关闭连接。
//启动：java stubs/CallCenterServer.java
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class CallCenterServer {
	
	public static void main(String[] args) throws Exception{
		ServerSocket server=new ServerSocket(7628);
		System.out.println("替身呼叫中心服务器已启动，端口7628，等待客户端连接...");
		Socket socket1=server.accept();
		System.out.println("客户端已连接");
		InputStream datas=socket1.getInputStream();
		OutputStream datao=new BufferedOutputStream(socket1.getOutputStream());
		//打印客户端发来的数据：注册信息、握手回复
		Thread reader=new Thread(()->{
			byte[] buff=new byte[1024];
			try {
				int len;
				while((len=datas.read(buff))>0){
					System.out.println("收到客户端数据 "+new String(buff,0,len));
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		//标准输入的每一行作为一个数据包发出
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line=in.readLine())!=null){
			byte[] sbuf=line.getBytes();
			if(sbuf.length==0 || sbuf.length>255){
				System.out.println("未发送：数据包长度须在1到255字节之间");
				continue;
			}
			datao.write(sbuf.length);
			datao.write(sbuf);
			datao.flush();
		}
		System.out.println("标准输入结束，关闭连接");
		socket1.close();
		server.close();
	}
}
