/*
 * A TCP client that connects to a server, sends a registration string, then polls the socket and
 * splits the incoming bytes into packets, each framed by a single length byte (so at most 255
 * bytes). Unparsed bytes sit in buff/bufflen, while datalen/packlen/pack track the packet being
 * assembled across calls. A packet whose text is TRY_REQ is answered with TRY_REP. LClientStart
 * must succeed before LClientRcv is used, and main polls every 500 ms until a fatal code.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class LCSocket {
	
	/**
	 * Text of the most recent failure, returned by LClientGetError.
	 */
	String lastErr=null;
	int flag=0;
	/**
	 * Declared length of the packet in progress; zero means the next byte in buff is a length
	 * header.
	 */
	int datalen=0;
	//本包已收到的字节
	byte[] pack=new byte[256];
	/**
	 * Number of bytes of the current packet already copied into pack.
	 */
	int packlen=0;
	Socket socket1=null;
	byte[] buff=new byte[1024];
	byte[] buff2=new byte[1024];
	/**
	 * Number of bytes at the front of buff that have not been parsed yet.
	 */
	int bufflen=0;
	DataInputStream datas=null;
	DataOutputStream datao=null;
	//获取错误
	String LClientGetError(){
		return lastErr;
	}
	//初始化
	int LClientStart(String ipadd,String port ,String addr,String devidx){
		socket1 = new Socket();
		try {
			System.out.println("开始测试客户端连接程序,连到服务器上...\n");
			socket1.connect(new InetSocketAddress(ipadd, Integer.valueOf(port)));
		} catch (Exception e) {
			lastErr=e.toString();
			System.out.println("连接失败，可能参数错误或者呼叫中心服务器未启动");
			return -1;
		}
		String userinfo="";
		// The registration string is addr trimmed plus ",-1,8888"; for example "801" gives
		// "801,-1,8888".
		userinfo=addr.trim();
		userinfo+=","+"-1";
		userinfo+=","+"8888";
		try {
			socket1.setReuseAddress(true);
			// Reads time out after 500 ms, which LClientRcv reports as -100 (no data) rather than
			// as a failure.
			socket1.setSoTimeout(500);
			datao = new DataOutputStream(socket1.getOutputStream());
			datas = new DataInputStream(socket1.getInputStream());
			  System.out.println("regInfo=" + userinfo);
			  byte[] sbuf = userinfo.getBytes();
			  datao.write(sbuf,0,userinfo.length());
			  datao.flush();
			  
		} catch (Exception e) {
			lastErr=e.toString();
			System.out.println("write reginfo lastErr="+lastErr);
			return -1;
		}
		System.out.println("发送注册信息 成功");
		return 0;
	}
	public class DataOut{
		public String data="";
		@Override
		public String toString(){
			return data;
		}
		public void clear(){
		    data="";
		}
	}
	/**
	 * Returns a packet's length once one is complete, -100 while nothing is complete, -201 on
	 * close or error, and -200 on an oversize read.
	 */
	int LClientRcv(DataOut out){
		System.out.println("LClientRcv bufflen "+bufflen);
		if(bufflen>0){
			int r= read_buff(out);
			if(r>0) return r;
		}
		
		try {
			byte[] req = new byte[1024];
			// Caps the read at the free space in buff, so the copy below stays within its 1024
			// bytes.
			int room=buff.length-bufflen;
			int len=datas.read(req,0,Math.min(req.length, room));
			System.out.println("网络读取到req="+req+" 长度len="+len);
			if(len==0){
				lastErr="未读取到数据";
				return -100;
			}
			if(len==-1){
				lastErr="可能socket关闭";
				return -201;
			}
			if(len>req.length){
			    datalen=0;
				lastErr="异常，过大的数据包";
				return -200;
			}
			System.arraycopy(req, 0, buff, bufflen, len);
			bufflen+=len;
			System.out.println("缓冲="+buff +" 长度bufflen="+bufflen );
		}catch(SocketTimeoutException e){
		   
		    lastErr="未读取到数据";
			return -100;
		} catch (Exception e) {
			System.out.println("  e="+e);
			lastErr=e.toString();
			return -201;
		}
		// Bytes just read are parsed only on the next call, so a packet is returned one poll after
		// it arrives.
		return -100;
	}
	int read_buff(DataOut out){
		try {
			if(bufflen==0){
				return -100;
			}
			if(datalen==0){
				out.clear();
				packlen=0;
				// The header is read as an unsigned value from 0 to 255, and the rest of the
				// buffer is shifted to the front.
				datalen=buff[0] & 0xFF;
				System.out.println("read_buff 接收到数据头data len="+datalen );
				System.arraycopy(buff, 1, buff2, 0,  bufflen-1);
				bufflen-=1; 
				buff=buff2;
			}
			if(bufflen==0){
				return -100;
			}
			//本包还缺的字节数
			int rest=datalen-packlen;
			// Example: datalen 10, packlen 4, bufflen 9 gives rest 6 and take 6; the packet
			// completes and 3 leftover bytes move to the front.
			int take=bufflen<rest?bufflen:rest;
			System.arraycopy(buff, 0, pack, packlen, take);
			packlen+=take;
			if(bufflen==rest){
			    bufflen=0;
			}else
			    if(bufflen<rest){
				    bufflen=0;
				}else{
					System.arraycopy(buff, rest, buff2, 0, bufflen-rest);
					buff=buff2;
					bufflen=bufflen-rest;
				}
			out.data=new String(pack,0,packlen);
			
			if(out.data.length()==7 && out.data.equals("TRY_REQ")){
				System.out.println("收到握手信息 "+out);
				String str="TRY_REP";
				byte[] sbuf = str.getBytes();
				datao.write(sbuf,0,str.length());
				datao.flush(); 
				System.out.println("发送握手信息 TRY_REP");
			}
			
			// Resetting datalen makes the next buffered byte be read as a new header.
			if(packlen==datalen){
				datalen=0;
				return out.data.length();
			}
			  
			if(bufflen>0){
				return read_buff(out);
			}
			  
		} catch (Exception e) {
			System.out.println("  e="+e);
			lastErr=e.toString();
			 // Clears the parse state, so the next call starts with a fresh header.
			 flag=0;
			 datalen=0;
			return -201;
		}
		return -100;		
	}
	
	void LClientStop()
	{
	  	try { 
	  		socket1.close();
		} catch (Exception e) { 
		}	
	}
	
	public static void main(String[] args){
		
		try {
			LCSocket s=new LCSocket();
			if(s.LClientStart("127.0.0.1", "7628", "801", "-1")==-1){
				return;
			}
			DataOut out=s.new DataOut();
			while(true){
				int r=s.LClientRcv(out);
				if(r>0){
				    System.out.println("接收到数据包--------------="+out);
				}else{
					// -100 only means no complete packet yet, so the loop keeps polling; any other
					// negative code closes the socket and exits.
					if(r==-100){
						System.out.println("rcvData r="+r+" error="+s.LClientGetError());
					}else{
						System.out.println("rcvData r="+r+" error="+s.LClientGetError());
						s.LClientStop();
						s.LClientStop();
						break;
					}
					
				}
				try {
					Thread.sleep(500);
				} catch(Exception e) {
				}
			}
		}catch(Exception e) {
			System.out.println("e="+e.getMessage());
		}
	}
}
