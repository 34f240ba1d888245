// Stand-in for the host server's sign-in: the user name comes from Basic authorization (password not checked), else admin.
package com.zenvatra.graphdb.server;

import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBUser;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class BasicUserFilter implements Filter {
    private final AccountsService accountsService;

    public BasicUserFilter(AccountsService accountsService) {
        this.accountsService = accountsService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String username = GraphDBUser.ADMIN;
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            username = usernameOf(header.substring(6).trim());
            if (username == null) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED,
                        "Malformed Basic authorization header");
                return;
            }
        }
        accountsService.createAccountIfMissing(username);
        GraphDBHTTPContext.setAuthenticatedUser(new GraphDBUser(username));
        try {
            chain.doFilter(request, response);
        } finally {
            GraphDBHTTPContext.clear();
        }
    }

    private static String usernameOf(String encoded) {
        try {
            String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            String name = colon >= 0 ? decoded.substring(0, colon) : decoded;
            return name.isBlank() ? null : name;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
