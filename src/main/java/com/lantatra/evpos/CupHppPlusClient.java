/*
 * Builds URL-encoded form posts for a card-payment gateway, sends them as raw HTTP/1.1 over a
 * plain or TLS socket, and parses the reply into a key/value map. Public setters store request
 * fields in container. postTransaction and postCancel fix their transaction code and mode,
 * validate the required fields, assemble the body and open a socket through getSocketConnect or
 * getSSLSocketConnect according to ssl, then pass the input stream to readSocket. readSocket
 * either stores an HTML page under RESPONSEHTML or clears the map and refills it from XML
 * attributes through parser and getAttribute, so the reply getters are meaningful only after a
 * post returns.
 */
package com.lantatra.evpos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance keeps request fields, reply fields, the read buffer and the log formatter in
 * instance state that every post reuses.
 */
public class CupHppPlusClient{
    
    /**
     * Raw map keyed by field name that holds both outgoing fields and parsed reply fields; null
     * values are never stored.
     */
    private Map container = new HashMap(); 
    /**
     * May carry a ":port" suffix, as setIP stores it; both socket methods split host and port at
     * the first colon.
     */
    private String domainNAME = "ectest.gateway.example"; // default host  
	private String domainIP;
	private String requestURL = "/merchant/CupAPIRequest";        //default URL
	/**
	 * Milliseconds, used both as the socket read timeout and as the overall read deadline in
	 * readSocket: 405000 ms is 405 seconds.
	 */
	private int iTimeOut = 405000;  // socket timeout 
	
	/**
	 * date and sd are created lazily by log and reused for every later log line.
	 */
	private Date date = null;
	private SimpleDateFormat sd = null;
	/**
	 * "Default" selects the built-in provider chain in getSSLSocketConnect; any other value is
	 * loaded there as a provider class name.
	 */
	private String sslProviderName = "Default";
	
	/**
	 * Sent as the User-Agent header and as the first part of the BUILDER field.
	 */
	private static final  String apiVersion = "UP-HPP-JavaApi_v1.2";
	private boolean  debug = true;               // enable API debug message area  
	private boolean  ssl = true;                 // default SSL encrypt by HTTPS 
	/**
	 * connectType and protocol both go into the BUILDER field; protocol also names the SSLContext
	 * algorithm.
	 */
	private String  connectType = "Internet";    // Leased or Internet
	private String  protocol = "TLSv1.2";        // SSLVersion 
	
	public void setDebug( boolean x ){
		this.debug = x ;
	}
	
	public void setMERCHANTID( String x  ){
		setVariable("MERCHANTID" , x);
	}
	public void setTERMINALID( String x  ){
		setVariable("TERMINALID" , x);
	}
	public void setORDERID( String x  ){
		setVariable("ORDERID" , x);
	}
	/**
	 * Kept private because postTransaction and postCancel overwrite TRANSCODE and TRANSMODE with
	 * fixed values anyway.
	 */
	private void setTRANSCODE( String x  ){
		setVariable("TRANSCODE" , x);
	}
	private void setTRANSMODE( String x  ){
		setVariable("TRANSMODE" , x);
	}
	public void setTRANSAMT( String x  ){
		setVariable("TRANSAMT" , x);
	}
	
	public void setNotifyURL( String x  ){
		setVariable("NotifyURL" , x);
	}
	public void setMerchantURL( String x  ){
		setVariable("MerchantURL" , x);
	}
	
	public void setPrivateData( String x  ){
		setVariable("PRIVATE_DATA" , x);
	}
	public void setCSS_URL( String x  ){
		setVariable("CSS_URL" , x);
	}
	
	
	/**
	 * Like every getter here, this returns "" rather than null when the key is absent, because
	 * getVariable maps a missing entry to "".
	 */
	public String getMERCHANTID(){
		return getVariable("MERCHANTID");
	}
	public String getTERMINALID(){
		return getVariable("TERMINALID");
	}
	public String getORDERID(){
		return getVariable("ORDERID");
	}
	public String getTRANSCODE(){
		return getVariable("TRANSCODE");
	}
	public String getTRANSMODE(){
		return getVariable("TRANSMODE");
	}
	public String getTRANSAMT(){
		return getVariable("TRANSAMT");
	}

	public String getMerchantURL(){
		return getVariable("MerchantURL");
	}
	
	public String getNotifyURL(){
		return getVariable("NotifyURL");
	}
	
	public String getPrivateData(){
		return getVariable("PRIVATE_DATA");
	}
	/**
	 * No method of this class stores TEMPLATE, so this returns "" and postTransaction sends
	 * TEMPLATE with an empty value.
	 */
	public String getTemplate(){
		return getVariable("TEMPLATE");
	}
	
	
	public String getCSS_URL(){
		return getVariable("CSS_URL");
	}
	
	/**
	 * Filled by parser from an XML reply, or set to "921" by this class when connecting, writing
	 * or reading fails.
	 */
	public String getRESPONSECODE(){
		return getVariable("RESPONSECODE");
	}
	public String getRESPONSEMSG(){
		return getVariable("RESPONSEMSG");
	}
	public String getRTNCODE(){
		return getVariable("RTNCODE");
	}
	public String getTRANSDATE(){
		return getVariable("TRANSDATE");
	}
	public String getTRANSTIME(){
		return getVariable("TRANSTIME");
	}
	
	
	/**
	 * Set only when readSocket returned RESPONSEHTML; holds the reply from its first html tag
	 * onward.
	 */
	public String getHTML(){
		return getVariable("RESPONSEHTML");
	}

	// InterNet  connection
	public void setURL(  String hostname , String clientURL ) {
		// A hostname without ":port" makes getSSLSocketConnect use port 443.
		this.domainNAME   = hostname;
		this.requestURL = clientURL;
		this.ssl        = true;
		this.connectType       = "Internet" ;
	}
	public String getURL(  ) {
		
		// Joins the https prefix, domainNAME including any port, a slash, and requestURL.
		return  new StringBuffer("https://").append(domainNAME).append("/").append(requestURL).toString();
	}
	public void setCustomerIp( String ip ) {
		setVariable( "CUSTOMERIP" , ip );
	}
	public String getCustomerIp() {
		return getVariable( "CUSTOMERIP"   );
	}
	public void setNotifyFlag( String flag ) {
		setVariable( "NotifyFlag" , flag );
	}
	public String getNotifyFlag() {
		return getVariable( "NotifyFlag"   );
	}
	
	// Leased line connection
	public void setIP(  String hostname ,  int port , String clientURL ) {
		if (port == 80 || port == 8080 || port == 38080 ) {
			this.domainNAME  = new StringBuffer().append(  hostname ).append(":").append( port  ).toString();
			this.requestURL  = clientURL;
			this.ssl         = false;
			this.connectType        ="Leased";
		} else {
			this.domainNAME  = new StringBuffer().append(  hostname ).append(":").append( port  ).toString();
			this.requestURL  = clientURL ;
			this.ssl         = true;
			this.connectType = "Leased";
		}
	}
	
	//  Test Usage Only
	public void setTestonly( String x ) {
		// Only this exact literal turns ssl off; any other string leaves ssl as it is, and a later
		// setURL or setIP turns it back on unless setIP is given a plain port.
		if ( "helloworld".equals(x ) ) {
			this.ssl = false;
		}
	}

	//  SSL library select 
	public void setProvider( String x ){
		// Read on every TLS connect, so a change takes effect on the next post.
		this.sslProviderName = x ;
	}

	/**
	 * Reused by every read in readSocket; one read returns at most 9000 bytes.
	 */
	private byte[] readBuffer = new byte[9000];


	/**
	 * Null values are ignored, so an earlier value stays in place, while empty strings are stored.
	 */
	private void setVariable( String key , Object value ) {
		if ( value != null ) 
			container.put(key , value );
	}

	/**
	 * Callers test length() rather than null, since an absent key becomes "".
	 */
	private String getVariable(String key  ) {
		Object value =   container.get( key ) ;
		if  ( value == null ) return "";
	    return value.toString();
	}


	/**
	 * Returns 0 when valid, otherwise the negative code of the first failing check; checks run in
	 * order, so missing both CUSTOMERIP and MERCHANTID yields -909.
	 */
	private int verifyData( ) {
		String tmp = null;

		if ( getVariable( "CUSTOMERIP"     ).length() <= 0  ) return -909;
		if ( getVariable( "MERCHANTID"     ).length() <= 0  ) return -901;
		if ( getVariable( "ORDERID"     ).length() <= 0  ) return -903;
		if ( getVariable( "TERMINALID"     ).length() <= 0  ) return -902;
		if ( getVariable( "TRANSAMT"    ).length() <= 0  ) return -904;
		
		
		// TRANSMODE must be exactly "0", "1" or "2"; postTransaction sets "0" before calling, so
		// this check passes there.
		if ( (tmp = getVariable("TRANSMODE")).length() <= 0  ) return -907;
		if (  ( "0".equals(tmp) ||  "1".equals(tmp) || "2".equals(tmp)  ) == false)  return -907;
		
		if (  "1".equals(tmp) ) {    // 分期
			// Mode "1" additionally requires an INSTALLMENT entry, or -906 is returned.
			if ( getVariable("INSTALLMENT").length() <= 0  )  return -906;
		}
		
		return 0;
	}


	/**
	 * The cancel path needs only these three fields; postCancel sets CUSTOMERIP itself before
	 * calling.
	 */
	private int verifyCancelData( ) {
		if ( getVariable( "MERCHANTID"     ).length() <= 0  ) return -901;
		if ( getVariable( "ORDERID"     ).length() <= 0  ) return -903;
		if ( getVariable( "CUSTOMERIP"     ).length() <= 0  ) return -909;
		return 0 ;
	}


	/**
	 * Encodes key and value with the charset named by code; if encoding throws, the exception
	 * message is returned in place of the pair and is appended to the body as is.
	 */
	private String buildPostString(  String keyName , String value , String code  ) {
		try {
			return new StringBuffer().append( URLEncoder.encode( keyName, code ))
					.append('=')
					.append( URLEncoder.encode(value, code)).toString() ;
		} catch ( Exception e ) {
			return e.getMessage();
		}
	}



	/**
	 * Opens a plain TCP socket to the resolved IP, taking the port after the first colon; no colon
	 * or a non-numeric port gives 80. For example "host:8080" connects to host's IP on 8080. A
	 * colon at index 0 is not treated as a separator.
	 */
	private Socket getSocketConnect() throws Exception{
		int port = 0;
		Socket socket = null;
		int index ; 
		String hostNAME = domainNAME ;

		if ( (index = domainNAME.indexOf(':')) > 0 ) {
			try {
				port = Integer.parseInt(domainNAME.substring(index+1)) ; 
			} catch ( Exception e ) {
				port = 80 ;
			}
			hostNAME = domainNAME.substring(0,index ); 
		} else {
			port = 80 ;
		}

		// Printed to standard output whatever debug is set to.
		System.out.println("this.domainNAME=" + domainNAME);
		// The name is resolved once and the socket opened by IP; domainIP is kept for the failure
		// messages.
		domainIP = InetAddress.getByName(hostNAME).getHostAddress();
		log( new StringBuffer().append( "[").append(domainIP).append("]").append(port).toString()  );
		try {
			// A failed connect prints its trace and returns null instead of throwing.
			socket = new Socket(domainIP ,  port );				
		} catch ( Exception e ) {
			e.printStackTrace(System.out);			
		}
		return socket;
	}
	

	/**
	 * Same host and port parsing as getSocketConnect but defaulting to 443, then a TLS socket with
	 * HTTPS hostname checking layered over a plain connection.
	 */
	private SSLSocket getSSLSocketConnect() throws Exception{
		int port = 0;
		SSLSocketFactory sf = null;
		SSLSocket socket = null ;
		int index  ;
		String hostNAME = domainNAME ;

		if ( (index = domainNAME.indexOf(':')) > 0 ) {
			try {
				port = Integer.parseInt(domainNAME.substring(index+1)) ; 
			} catch ( Exception e ) {
				port = 443 ;
			}
			hostNAME = domainNAME.substring(0,index ); 
		} else {
			port = 443 ;
		}

		domainIP = InetAddress.getByName(hostNAME).getHostAddress();

        // start to SSL Handshake

		if (  "Default".equalsIgnoreCase( sslProviderName ) ) {
 			boolean isLoaded = false ;	
			try {
				Security.addProvider(  ( Provider ) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance() );
				isLoaded = true ;
			} catch ( Exception pe ) {
				log( "USE com.sun.net.ssl.internal.ssl.Provider FAILE");
			}

			if ( isLoaded == false ) {
				Security.addProvider(  ( Provider ) Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance() );
			}
		} else {
			// A custom name must be a Provider class with a public no-argument constructor, or the
			// exception propagates out of this method.
			Security.addProvider( ( Provider ) Class.forName(sslProviderName).newInstance()  );
		}
		
		// Null key managers, trust managers and random source make init use the platform defaults.
		SSLContext sslcontext = SSLContext.getInstance(protocol);
		// default trust managers validate the server certificate chain
		sslcontext.init(null, null, null);
		sf  = sslcontext.getSocketFactory();
				 
		try {
			// The plain socket is connected to the resolved IP, while hostNAME is passed for the
			// TLS layer so name checks use the host name, not the IP; autoClose true makes closing
			// the SSL socket close the plain one.
			socket = (SSLSocket)  sf.createSocket( new Socket( domainIP , port ) , hostNAME , port , true );
			SSLParameters sslParams = socket.getSSLParameters();
			// HTTPS endpoint identification makes the handshake check that the server certificate
			// matches hostNAME; the handshake runs on first I/O, not here.
			sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
			socket.setSSLParameters( sslParams );
		} catch ( Exception e ) {
			e.printStackTrace(System.out);
			// The failure code and message are stored before rethrowing so the getters show why
			// the post failed.
			container.put( "RESPONSECODE"     ,  "921"  );
			container.put( "RESPONSEMSG"         , new StringBuffer().append("連接")
					                                         .append( domainNAME )		
					                                         .append("[")
					                                         .append(domainIP)
					                                         .append("]失敗 ")
					                                         .append( e.getMessage() )
					                                         .toString()  );
			log( new StringBuffer().append("連接")
					                                         .append( domainNAME )		
					                                         .append("[")
					                                         .append(domainIP)
					                                         .append("]失敗 ")
					                                         .append( e.getMessage() )
					                                         .toString()  );
			throw new Exception( e );
		}
		return socket;
	}


	/**
	 * Possible results of readSocket besides -999 for an empty reply; the posting methods pass
	 * them straight to their callers.
	 */
	public int RESPONSEHTML = 1 ;
	public int RESPONSEXML = 2 ;
	

	/**
	 * Reads until end of stream, the iTimeOut deadline, or a closing xmlroot or html tag, then
	 * classifies the reply.
	 */
	private int  readSocket( BufferedInputStream reader )  throws Exception {
		int len = 0 ;
		long toTime = System.currentTimeMillis() + iTimeOut;
		
		boolean htmlFlag = false ;
		
	  try{	
		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.setLength(0);
	    
	    // The deadline is checked only between reads, so each blocking read can still wait up to
	    // the socket timeout.
	    while ( System.currentTimeMillis() < toTime ) {   	
			for ( int i =0 ; i < 8192 ; i++ ) readBuffer[i]  = 0;
			if ( ( len = reader.read( readBuffer ) )  <= -1)
				break;                 	 
	
			// Each chunk is decoded as Big5 to look for an html tag; from the chunk containing it
			// onward, chunks are decoded again as UTF-8, while earlier chunks stay Big5-decoded. A
			// multibyte character split across two reads is decoded in two parts.
			String readString = new String( readBuffer, 0, len , "big5" );
			if ( readString.indexOf("<html>") >= 0 || readString.indexOf("<HTML>") >= 0 ) {
				htmlFlag = true ;
			}
			if ( htmlFlag ) {
				readString = new String(readBuffer, 0, len  , "UTF-8");
			}
			responseBuffer.append( readString );


	        // Stops on the closing tag anywhere in the accumulated text, so the server need not
	        // close the connection.
	        if ( responseBuffer.indexOf( "</xmlroot>")  >= 0 ||
	                               responseBuffer.indexOf( "</html>")  >= 0   )  break ;	
		}

		String responseString = responseBuffer.toString();

		if ( debug ) log( new StringBuffer().append("Response from Server =").append(responseString).toString() );

		if ( responseString.length() > 0   ) {
			int index = responseString.indexOf("<html>" );
			if ( index < 0  )
				index = responseString.indexOf("<HTML>" );

			// Without an html tag the reply is treated as XML: container is cleared, dropping the
			// request fields, and parsing starts at "<?xml"; if that marker is absent, substring
			// throws and the exception is rethrown wrapped.
			if ( index < 0) {		
				container.clear();
				String xmlString =   responseString.substring( responseString.indexOf("<?xml") ) ;
				parser( xmlString  );
				return RESPONSEXML ;
			} else {
				// Anything before the html tag, such as HTTP headers, is dropped, and container is
				// not cleared on this path.
				container.put( "RESPONSEHTML"  , responseString.substring(index) );
				return RESPONSEHTML ;
			} 

		} else {
			// An empty reply records code 921 and returns -999 instead of throwing.
			container.put( "RESPONSECODE"     ,  "921"  );
			container.put( "RESPONSEMSG"         , new StringBuffer().append("連接")
                    .append( domainNAME )		
                    .append("[")
                    .append(domainIP)
                    .append("])失敗" )
                    .toString() );
			return -999;
		}
		} catch ( Exception e ) {
			throw new Exception(e);
		}	
	}


	// Hi Speed  Transaction
	
	public int postTransaction( ) throws Exception {
		SSLSocket socket = null;
		Socket plainSocket = null ;
		BufferedOutputStream stream = null;
		BufferedInputStream reader = null;
		StringBuffer req = new StringBuffer();
		
		StringBuffer tmpbuffer =    new StringBuffer();
		
		String builderInfos = "";
		int    rcCode = 0 ;
	
		// Fixed codes overwrite any values the caller set.
		setTRANSCODE( "00" );
		
		setTRANSMODE( "0" );
		
		// A validation failure returns its negative code before any network I/O.
		if ( (rcCode = verifyData() ) < 0  ) return rcCode;
		
	  try {	
		
		// With the defaults this is "UP-HPP-JavaApi_v1.2|Internet|TLSv1.2".
		builderInfos = new StringBuffer().append(apiVersion)
		                                 .append("|")
		                                 .append(connectType)
		                                 .append("|")
		                                 .append(protocol).toString();
		                                 

		tmpbuffer.setLength(0);
		// The body starts with a fixed MD pair, then every field in this fixed order joined by
		// '&'; unset fields are sent with empty values.
		tmpbuffer.append(  URLEncoder.encode("MD", "Big5"))
                         .append('=')
                         .append(   URLEncoder.encode( ("CUP-HPP-PLUS") , "Big5" ) )   ;
		           
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "MERCHANTID"   , getVariable("MERCHANTID"  ) , "Big5" )  ).toString() ) ;       
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "TERMINALID"    , getVariable("TERMINALID"   ) , "Big5" )  ).toString() ) ;       
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "ORDERID"    , getVariable("ORDERID"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "TRANSCODE"    , getVariable("TRANSCODE"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "TRANSMODE"    , getVariable("TRANSMODE"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "TRANSAMT"    , getVariable("TRANSAMT"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "CUSTOMERIP"    , getVariable("CUSTOMERIP"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "NotifyURL"    , getVariable("NotifyURL"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "MerchantURL"    , getVariable("MerchantURL"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "TEMPLATE"    , getVariable("TEMPLATE"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "CSS_URL"    , getVariable("CSS_URL"   ) , "Big5" )  ).toString() );
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "PRIVATE_DATA"    , getVariable("PRIVATE_DATA"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "NotifyFlag"    , getVariable("NotifyFlag"   ) , "Big5" )  ).toString() ) ;
					
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString( "BUILDER"    , builderInfos , "Big5" )  ).toString() ) ;
						
		String rData = tmpbuffer.toString() ;
		
	   
		// The request is written by hand: requestURL is the path and domainNAME, including any
		// port from setIP, the Host header.
		req.append(new StringBuffer().append("POST ").append(this.requestURL ).append(" HTTP/1.1\r\n").toString() );
		req.append( "User-Agent: "+  apiVersion + "\r\n" );
		req.append(new StringBuffer().append("Host: ").append(this.domainNAME ).append("\r\n").toString() );

		req.append( "Content-Type: application/x-www-form-urlencoded" + "\r\n" );
		// rData is URL-encoded ASCII, so its byte count equals its character count in any
		// ASCII-compatible default charset.
		req.append(new StringBuffer().append("Content-Length: ").append(  rData.getBytes().length  ).append("\r\n").append("\r\n").toString() );

		
		req.append( rData );
		String postData  =  req.toString() ;
		                                 
		if (debug ) log(  postData );
		try {
			   // Here a failure to connect is printed and -999 returned rather than thrown; the
			   // outer finally still closes whichever socket exists.
			   if ( ssl  ) {
					socket = getSSLSocketConnect();
					socket.setSoTimeout( iTimeOut );
					socket.setTcpNoDelay( true ) ;
					stream   =  new BufferedOutputStream(socket.getOutputStream()) ;
					reader   =  new BufferedInputStream( socket.getInputStream() );
				} else {
					plainSocket = getSocketConnect(  ) ;	
					plainSocket.setSoTimeout( iTimeOut );
					plainSocket.setTcpNoDelay( true ) ;
					stream   =  new BufferedOutputStream(plainSocket.getOutputStream()) ;
					reader   =  new BufferedInputStream( plainSocket.getInputStream() );
				}
			   
			} catch ( Exception e ){
				e.printStackTrace( System.out ) ;
				return -999;
			}		
		
			
		  try {                                                              	
			stream.write( postData.getBytes() , 0  , postData.getBytes().length);
			stream.flush();
		    // The readSocket result is the method's result; the inner finally closes the streams,
		    // then the outer finally closes the socket.
		    return readSocket( reader );
		  } catch ( Exception e ) {
			  throw new Exception(e);
		  } finally {
			   stream.close();
			   reader.close();
		   }
		
		
        
		} catch( Exception e ) {
			// Write and read failures land here: code 921 and a message naming the host and IP are
			// stored and logged, and the exception is rethrown.
			container.put( "RESPONSECODE"     ,  "921"  );
			container.put( "RESPONSEMSG"         , new StringBuffer().append("連接")
													 .append( domainNAME )		
													 .append("[")
													 .append(domainIP)
													 .append("]失敗 ")
													 .append( e.getMessage() )
													 .toString()  );
  
			log( new StringBuffer().append("連接")
					                                         .append( domainNAME )		
					                                         .append("[")
					                                         .append(domainIP)
					                                         .append("]失敗 ")
					                                         .append( e.getMessage() )
					                                         .toString()  );
			e.printStackTrace(System.out);
			throw e ;		
		}finally{
			// Runs on every path, including the early -999 return.
			if ( plainSocket != null ) plainSocket.close();
			if ( socket != null) socket.close();
	
		}
	}
	
	/**
	 * Like postTransaction, but with cancel code "01", a forced CUSTOMERIP and a shorter body; a
	 * connection failure here propagates as an exception instead of -999.
	 */
	public int postCancel() throws Exception {
		SSLSocket socket = null;
		
		Socket plainSocket = null ;
		BufferedOutputStream stream = null;
		BufferedInputStream reader = null;
		StringBuffer req = new StringBuffer();
		
		StringBuffer tmpbuffer =    new StringBuffer();
		
		String builderInfos = "";
		int    rcCode = 0 ;

		setTRANSCODE( "01" );
		setTRANSMODE( "0" );
		// Overwrites any customer IP the caller set, so verifyCancelData never fails with -909.
		this.setCustomerIp( "127.0.0.1");
		
		if ( (rcCode = verifyCancelData() ) < 0  ) return rcCode;
		
	  try {	

		tmpbuffer.setLength(0);
		tmpbuffer.append(  URLEncoder.encode("MD", "Big5"))
		.append('=')
		.append(   URLEncoder.encode( ("CUP-HPP-PLUS") , "Big5" ) ) ;
		// A fixed ACQUIRERID value is sent rather than a stored field.
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "ACQUIRERID"   , "493817" , "Big5" )  ).toString() ) ;    
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "MERCHANTID"   , getVariable("MERCHANTID"  ) , "Big5" )  ).toString() ) ;      
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "ORDERID"    , getVariable("ORDERID"   ) , "Big5" )  ).toString() ) ;
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "TRANSCODE"    , "01", "Big5" )  ).toString() ) ;
		
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString(  "CUSTOMERIP"    , getVariable("CUSTOMERIP"   ) , "Big5" )  ).toString() ) ;			
		tmpbuffer.append(  new StringBuffer().append('&').append(   buildPostString( "BUILDER"    , builderInfos , "Big5" )  ).toString() ) ;
		
			
		String rData = tmpbuffer.toString() ;
		
		
		req.append(new StringBuffer().append("POST ").append(this.requestURL ).append(" HTTP/1.1\r\n").toString() );
		req.append( "User-Agent: "+  apiVersion + "\r\n" );
		req.append(new StringBuffer().append("Host: ").append(this.domainNAME ).append("\r\n").toString() );
		
		req.append( "Content-Type: application/x-www-form-urlencoded" + "\r\n" );
		req.append(new StringBuffer().append("Content-Length: ").append(  rData.getBytes().length  ).append("\r\n").append("\r\n").toString() );
		
		req.append( rData );
		String postData  =  req.toString() ;                                    
		
		if (debug ) log(  postData );
		
			    // Without an inner catch, a failed connect here reaches the outer catch, which
			    // records 921 and rethrows.
			    if ( ssl  ) {
					socket = getSSLSocketConnect();
					socket.setSoTimeout( iTimeOut );
					socket.setTcpNoDelay( true ) ;
					stream   =  new BufferedOutputStream(socket.getOutputStream()) ;
					reader   =  new BufferedInputStream( socket.getInputStream() );
				} else {
					plainSocket = getSocketConnect(  ) ;	
					plainSocket.setSoTimeout( iTimeOut );
					plainSocket.setTcpNoDelay( true ) ;
					stream   =  new BufferedOutputStream(plainSocket.getOutputStream()) ;
					reader   =  new BufferedInputStream( plainSocket.getInputStream() );

				}
		
		  try {                                                              	
			stream.write( postData.getBytes() , 0  , postData.getBytes().length);
			stream.flush();
		    return readSocket( reader );
		  } catch ( Exception e ) {
			  throw new Exception(e);
		  } finally {
			   stream.close();
			   reader.close();
		   }
		} catch( Exception e ) {
			container.put( "RESPONSECODE"     ,  "921"  );
			container.put( "RESPONSEMSG"         , new StringBuffer().append("連接")
					                                         .append( domainNAME )		
					                                         .append("[")
					                                         .append(domainIP)
					                                         .append("]失敗 ")
					                                         .append( e.getMessage() )
					                                         .toString()  );
			
			log( new StringBuffer().append("連接")
					                                         .append( domainNAME )		
					                                         .append("[")
					                                         .append(domainIP)
					                                         .append("]失敗 ")
					                                         .append( e.getMessage() )
					                                         .toString()  );
			e.printStackTrace(System.out);
			throw e ;		
		}finally{			
			if ( plainSocket != null ) plainSocket.close();
			if ( socket != null) socket.close();
		}
	}
	
	
	

	/**
	 * Finds "key=" in src, skips the key length plus 2 for the '=' and the opening quote, and
	 * returns the text up to the next double quote. For src ORDERID="EC1" and key ORDERID: k
	 * starts at 0, becomes 0+7+2=9, the next quote is at 12, giving "EC1". A blank key, an absent
	 * key or no closing quote returns "".
	 */
	private  String getAttribute( String src , String key  ) throws Exception {
			int i = 0,  k = 0 ; 
			if ( key.trim().length() == 0 ) return "" ;
			if ( ( k = src.indexOf(  new StringBuffer().append(key).append("=").toString() ) ) >= 0 ) {
				k = k + key.trim().length() + 2;
			  if ( ( i = src.indexOf("\"" , k )) >= 0  ) 
				return src.substring(k , i );
			}
			return "" ;		
	}
	

	/**
	 * Each listed token is stored even when absent, as "", because getAttribute never returns
	 * null; after the clear in readSocket, these are the only keys in container.
	 */
	private void parser( String src ) throws Exception {
		String[] tokens = new String[]{ "ACQUIRERID" ,"MERCHANTID" ,
				                                     "TERMINALID", "ORDERID" ,
				                                     "TRANSCODE" , "TRANSMODE" , 
				                                     "TRANSDATE" , "TRANSTIME" , 				                                     
				                                     "TRANSAMT"  ,
				                                     "RESPONSECODE" ,
				                                     "RESPONSEMSG","PRIVATE_DATA" , 
				                                     "RTNCODE" };
	   	for (int i =0 ; i < tokens.length ; i++ ) {
	   		setVariable( tokens[i] ,  getAttribute( src , tokens[i] )) ;
	    }
	 	
	}
	

	/**
	 * Prints a timestamped line to standard output; debug is checked by the callers, not here.
	 */
	private void log( String str ) {
		if ( date == null ) date = new Date();
		date.setTime( System.currentTimeMillis() );
		if ( sd == null ) sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		System.out.println(new StringBuffer().append("Cup ApiClient [").append( sd.format(date)).append("] ").append( str ).toString() );	
	}
	
		

	public static void main(String[] args) throws Exception  {
		// Order IDs are made unique per run by appending the current time in milliseconds.
		String oid = "EC" + System.currentTimeMillis() ;
		
		try {
			CupHppPlusClient client = new CupHppPlusClient() ;
			client.setMERCHANTID("YOUR_MERCHANT_ID");
			client.setTERMINALID("YOUR_TERMINAL_ID");
			client.setORDERID(oid);
			client.setTRANSCODE("00");
			client.setTRANSMODE("0");
			client.setTRANSAMT("17");
			client.setNotifyURL("");
			client.setCustomerIp("127.0.0.1");
			// Replaces the empty NotifyURL set just above, since setVariable overwrites any
			// non-null value.
			client.setNotifyURL("http://ectest.gateway.example/merchant/HppApiResponse.jsp");
			client.setMerchantURL("/merchant/HPPRequest");
			// The result code is ignored, and the post goes to the default host with TLS since no
			// setURL or setIP call is made.
			client.postTransaction();
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}		
		
		

	}
}
