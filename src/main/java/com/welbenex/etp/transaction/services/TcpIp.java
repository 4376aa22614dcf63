/*
 * Fills a transaction's output parameters with connection details taken from the servlet request
 * that the transaction environment holds. The request is looked up once and cached in a field
 * until end or abend clears it, so each transaction reads its own request. Every parameter is
 * located by tag name, and its value is written at the same index in the parallel values array,
 * either through IDatatype or as a raw byte array. The certificate path runs from getCertificate,
 * which finds the client certificate among the request attributes, to the protected
 * extractCertificate, which copies its encoded form, serial number and name parts.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/*
 * Extract the transaction's TCP/IP and client certificate information from the web request.
 */
public class TcpIp extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TcpIp
{

  /**
   * Cached request shared by every extract and dump call. It stays null until the first lookup and
   * is set back to null by terminate.
   */
  private HttpServletRequest httpServletRequest;

  /**
   * Obtain the servlet request from the environment, caching it on first use.
   */
  private HttpServletRequest getHttpServletRequest(TransactionEnvironment environment)
  {

    // When the environment has no request the field stays null, so every later call looks it up
    // again.
    if (httpServletRequest == null)
    {
      httpServletRequest = (HttpServletRequest) environment.getObject("http.servlet.request");
    }
    return(httpServletRequest);
  }

  /**
   * Turns dotted IPv4 text into four bytes, octet by octet. A null address gives four zero bytes,
   * and characters that are neither digits nor dots are skipped.
   */
  protected byte[] addressNumber(String addrfull)
  {

    //
    //Take a dotted address and return a byte array of numbers representation.
    //
    byte[] nuaddr = new byte[4];
    int naddr = 0;
    int naddrx = 0;
    if (addrfull != null)
    {
      int l = addrfull.length();
      for (int i = 0; i < l; i++)
      {
        char ch = addrfull.charAt(i);
        switch (ch)
        {
        // A dot closes the current octet, stores it and starts the next one at zero.
        case '.':
          nuaddr[naddrx++] = (byte) naddr;
          naddr = 0;
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          naddr = (naddr * 10) + (ch - '0');
          break;
        }
      }
      // The last octet has no dot after it, so it is stored here. Fewer than three dots leave the
      // remaining bytes zero, so "10.1" gives 10, 1, 0, 0.
      nuaddr[naddrx++] = (byte) naddr;
    }
    return(nuaddr);
  }

  @Override
  public void extractTcpIp(TransactionEnvironment environment, TransactionTags parmTags,
                           Object[] parmValues)
  {

    //
    //Process the extract parameters from the servlet request.
    //
    HttpServletRequest request = getHttpServletRequest(environment);
    // Without a servlet request there is no web session, and the call fails with code 16.
    if (request == null)
    {
      throw new TransactionException(16);
    }
    // Each setString call fills a name tag together with its length tag, taking the client values
    // from the request.
    String clientAddress = request.getRemoteAddr();
    String clientName = request.getRemoteHost();
    String serverName = request.getServerName();
    int networkName = 0;
    boolean secure = request.isSecure();

    //
    //Load up program variables.
    //
    ParameterParser.setString(parmTags, parmValues, "CLIENTNAME", "CNAMELENGTH", clientName);
    ParameterParser.setString(parmTags, parmValues, "SERVERNAME", "SNAMELENGTH", serverName);
    ParameterParser.setString(parmTags, parmValues, "CLIENTADDR", "CADDRLENGTH", clientAddress);
    int pn;
    // CLIENTADDRNU receives the binary form of the same client address.
    pn = parmTags.indexOf("CLIENTADDRNU");
    if (pn >= 0)
    {
      byte[] addr = addressNumber(clientAddress);
      ((IDatatype) parmValues[pn]).fromByteArray(addr);
    }
    // The server address is the local host address of the running JVM, not an address read from
    // the request. SERVERADDRNU is filled only when SERVERADDR is also requested.
    if (parmTags.contains("SERVERADDR"))
    {
      try
      {
        String serverAddress = java.net.InetAddress.getLocalHost().getHostAddress();
        ParameterParser.setString(parmTags, parmValues, "SERVERADDR", "SADDRLENGTH", serverAddress);
        pn = parmTags.indexOf("SERVERADDRNU");
        if (pn >= 0)
        {
          byte[] serverAddress2 = addressNumber(serverAddress);
          ((IDatatype) parmValues[pn]).fromByteArray(serverAddress2);
        }
      }
      catch (Throwable ex)
      {
        // Any failure, including one while writing the parameters, is rethrown with code 133.
        throw (new TransactionException(ex,
                                        "SERVERADDR not supported by this environment.",
                                        133));
      }
    }
    pn = parmTags.indexOf("SSLTYPE");
    if (pn >= 0)
    {
      // An insecure request gives 1031. A secure one starts at 1030 and becomes 1032 below when a
      // client certificate is found.
      int sslType = secure ? 1030 : 1031;
      if (secure)
      {
        try
        {
          // A failed certificate lookup throws, but here the exception is swallowed, so a secure
          // session without a usable certificate keeps 1030.
          if (getCertificate(request) != null)
          {
            sslType = 1032;
          }
        }
        catch (TransactionException ex)
        {
        }
      }
      ((IDatatype) parmValues[pn]).fromInt(sslType);
    }
    pn = parmTags.indexOf("TCPIPSERVICE");
    if (pn >= 0)
    {
      ((IDatatype) parmValues[pn]).fromText(request.getProtocol());
    }
    // The port is read once and returned both as text (PORTNUMBER) and as a number (PORTNUMNU).
    int portnu = request.getServerPort();
    pn = parmTags.indexOf("PORTNUMBER");
    if (pn >= 0)
    {
      ((IDatatype) parmValues[pn]).fromText(String.valueOf(portnu));
    }
    pn = parmTags.indexOf("PORTNUMNU");
    if (pn >= 0)
    {
      ((IDatatype) parmValues[pn]).fromInt(portnu);
    }
  }

  /**
   * Copies the certificate fields that were requested into the parameters. A null certificate
   * writes nothing.
   */
  protected void extractCertificate(X509Certificate certificate, TransactionTags parmTags,
                                    Object[] parmValues)
  {

    //Stop if nothing.
    if (certificate == null)
    {
      return;
    }

    //Process a certificate.
    int pn;
    // When ISSUER is among the tags, the name parts below come from the issuer name instead of the
    // subject name.
    boolean doissuer = parmTags.contains("ISSUER");
    pn = parmTags.indexOf("CERTIFICATE");
    if (pn >= 0)
    {
      byte[] sign;
      try
      {
        sign = certificate.getEncoded();
      }
      catch (CertificateEncodingException ex)
      {
        throw (new TransactionException(ex, "Certificate could not be encoded for extraction.", 16));
      }
      // A null encoding is replaced with an empty array, so LENGTH is then set to 0.
      if (sign == null)
      {
        sign = new byte[0];
      }
      parmValues[pn] = sign;
      pn = parmTags.indexOf("LENGTH");
      if (pn >= 0)
      {
        ((IDatatype) parmValues[pn]).fromInt(sign.length);
      }
    }
    pn = parmTags.indexOf("SERIALNUM");
    if (pn >= 0)
    {
      java.math.BigInteger serial = certificate.getSerialNumber();
      if (serial != null)
      {
        // BigInteger.toByteArray gives the minimal two's-complement form, so serial 255 becomes
        // 0x00 0xFF and SERIALNUMLEN is set to 2. A null serial leaves both parameters untouched.
        byte[] seribytes = serial.toByteArray();
        parmValues[pn] = seribytes;
        pn = parmTags.indexOf("SERIALNUMLEN");
        if (pn >= 0)
        {
          ((IDatatype) parmValues[pn]).fromInt(seribytes.length);
        }
      }
    }
    String certName = null;
    if (doissuer)
    {
      certName = certificate.getIssuerDN().getName();
    }
    else
    {
      certName = certificate.getSubjectDN().getName();
    }
    if (certName != null)
    {
      // Each attribute is found at the first place where "XX=" or "XX =" appears. For "CN=host,
      // O=Org, C=US" the common-name text starts as "host, O=Org, C=US".
      int pcm = certName.indexOf("CN=");
      if (pcm < 0)
      {
        pcm = certName.indexOf("CN =");
      }
      int pcc = certName.indexOf("C=");
      if (pcc < 0)
      {
        pcc = certName.indexOf("C =");
      }
      int pcs = certName.indexOf("ST=");
      if (pcs < 0)
      {
        pcs = certName.indexOf("ST =");
      }
      int pcl = certName.indexOf("L=");
      if (pcl < 0)
      {
        pcl = certName.indexOf("L =");
      }
      int pco = certName.indexOf("O=");
      if (pco < 0)
      {
        pco = certName.indexOf("O =");
      }
      int pcu = certName.indexOf("OU=");
      if (pcu < 0)
      {
        pcu = certName.indexOf("OU =");
      }
      String cm = null;
      String cc = null;
      String cs = null;
      String cl = null;
      String co = null;
      String cu = null;
      if (pcm >= 0)
      {
        cm = certName.substring(pcm + 3).trim();
      }
      if (pcc >= 0)
      {
        cc = certName.substring(pcc + 2).trim();
      }
      if (pcs >= 0)
      {
        cs = certName.substring(pcs + 3).trim();
      }
      if (pcl >= 0)
      {
        cl = certName.substring(pcl + 2).trim();
      }
      if (pco >= 0)
      {
        co = certName.substring(pco + 2).trim();
      }
      if (pcu >= 0)
      {
        cu = certName.substring(pcu + 3).trim();
      }
      if (cm != null)
      {
        // The value ends at the first comma or, when there is none, at the first slash. The
        // example above gives "host", "Org", and "US" with nothing cut.
        pcm = cm.indexOf(',');
        if (pcm < 0)
        {
          pcm = cm.indexOf('/');
        }
        if (pcm >= 0)
        {
          cm = cm.substring(0, pcm);
        }
      }
      if (cc != null)
      {
        pcc = cc.indexOf(',');
        if (pcc < 0)
        {
          pcc = cc.indexOf('/');
        }
        if (pcc >= 0)
        {
          cc = cc.substring(0, pcc);
        }
      }
      if (cs != null)
      {
        pcs = cs.indexOf(',');
        if (pcs < 0)
        {
          pcs = cs.indexOf('/');
        }
        if (pcs >= 0)
        {
          cs = cs.substring(0, pcs);
        }
      }
      if (cl != null)
      {
        pcl = cl.indexOf(',');
        if (pcl < 0)
        {
          pcl = cl.indexOf('/');
        }
        if (pcl >= 0)
        {
          cl = cl.substring(0, pcl);
        }
      }
      if (co != null)
      {
        pco = co.indexOf(',');
        if (pco < 0)
        {
          pco = co.indexOf('/');
        }
        if (pco >= 0)
        {
          co = co.substring(0, pco);
        }
      }
      if (cu != null)
      {
        pcu = cu.indexOf(',');
        if (pcu < 0)
        {
          pcu = cu.indexOf('/');
        }
        if (pcu >= 0)
        {
          cu = cu.substring(0, pcu);
        }
      }
      // Only attributes that were found are written, each as bytes in the platform default charset
      // along with its length tag.
      if (cm != null)
      {
        ParameterParser.setBytesWithoutRead(parmTags, parmValues, "COMMONNAME", "COMMONNAMLEN",
                                            cm.getBytes());
      }
      if (cc != null)
      {
        ParameterParser.setBytesWithoutRead(parmTags, parmValues, "COUNTRY", "COUNTRYLEN",
                                            cc.getBytes());
      }
      if (cs != null)
      {
        ParameterParser.setBytesWithoutRead(parmTags, parmValues, "STATE", "STATELEN", cs.getBytes());
      }
      if (cl != null)
      {
        ParameterParser.setBytesWithoutRead(parmTags, parmValues, "LOCALITY", "LOCALITYLEN",
                                            cl.getBytes());
      }
      if (co != null)
      {
        ParameterParser.setBytesWithoutRead(parmTags, parmValues, "ORGANIZATION", "ORGANIZATIONLEN",
                                            co.getBytes());
      }
      if (cu != null)
      {
        ParameterParser.setBytesWithoutRead(parmTags, parmValues, "ORGUNIT", "ORGUNITLEN",
                                            cu.getBytes());
      }

    }

  }

  /**
   * Returns the client certificate of a secure request. It throws code 16 when the request is
   * insecure, has no certificate attribute, or holds nothing of type X509Certificate.
   */
  private X509Certificate getCertificate(HttpServletRequest request)
    throws TransactionException
  {

    if (request.isSecure())
    {
      X509Certificate certificate = null;
      // Both attribute spellings are tried, the standard one first.
      Object x = request.getAttribute("jakarta.servlet.request.X509Certificate");
      if (x == null)
      {
        x = request.getAttribute("jakarta.servlet.request.x509Certificate");
      }
      if (x == null)
      {
        throw new TransactionException("Session is secure web session, but no certificate is available for extraction.",
                                       16);
      }
      // For an array, the first element that is an X509Certificate is used and any others are
      // ignored.
      if (x instanceof Object[])
      {
        for (int i = 0; i < ((Object[]) x).length; i++)
        {
          if (((Object[]) x)[i] instanceof X509Certificate)
          {
            certificate = (X509Certificate) ((Object[]) x)[i];
            break;
          }
        }
      }
      else if (x instanceof X509Certificate)
      {
        certificate = (X509Certificate) x;
      }
      if (certificate == null)
      {
        throw new TransactionException("Session is secure web session, but no recognized certificate is available for extraction.",
                                       16);
      }
      return(certificate);
    }
    else
    {
      throw new TransactionException("Session is insecure web session.", 16);
    }
  }

  @Override
  public void extractCertificate(TransactionEnvironment environment, TransactionTags parmTags,
                                 Object[] parmValues)
  {

    //
    //Process the extract parameters from the certificate of the servlet request.
    //
    HttpServletRequest request = getHttpServletRequest(environment);
    if (request == null)
    {
      throw new TransactionException("Session is not a web session.", 16);
    }
    // Unlike the SSLTYPE check, any certificate lookup failure here propagates to the caller.
    extractCertificate(getCertificate(request), parmTags, parmValues);
  }

  /**
   * Drops the cached request so the next transaction fetches its own.
   */
  private void terminate()
  {

    httpServletRequest = null;
  }

  @Override
  public void end()
  {

    // Commits before the request is released.
    commit();
    terminate();
  }

  @Override
  public void abend()
  {

    // Rolls back, then releases the request in the same way as end.
    rollback();
    terminate();
  }

  @Override
  public void dump(TransactionEnvironment environment, TransactionTags parmTags,
                   Object[] parmValues)
  {

    super.dump(environment, parmTags, parmValues);
    // Shows the cached request, which is null if no extract call has run yet.
    environment.dump(this.getClass().getName(), "HTTP-SERVLET-REQUEST: " + httpServletRequest);
  }

}
