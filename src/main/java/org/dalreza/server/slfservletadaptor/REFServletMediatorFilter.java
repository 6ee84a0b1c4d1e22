/*
 * A servlet filter that prints the local machine's host name to standard output on every request,
 * then passes the request and response unchanged down the chain. Its init and destroy do nothing.
 */
package org.dalreza.server.slfservletadaptor;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class REFServletMediatorFilter implements Filter {

    @Override
    public void destroy() {
        
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        
        // getLocalHost can throw UnknownHostException, which is an IOException. It leaves doFilter
        // before chain.doFilter is reached, so the request goes no further.
        InetAddress addr = InetAddress.getLocalHost();
        System.out.println("Hostname: "+addr.getHostName());
        String.format("%s://%s:%d", 
                      req.getScheme(), 
                      req.getServerName(), 
                      req.getServerPort());
        
        chain.doFilter(req, res);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        
    }

}
