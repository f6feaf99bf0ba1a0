/*
 * Carries the fields of a server token form and turns them into a GetServerTokenRequest;
 * userAction and servertoken are not passed into that request.
 */
package at.letto.setupservice.model;

import at.letto.login.dto.servertoken.GetServerTokenRequest;
import at.letto.tools.Datum;

import lombok.Data;

@Data
public class ServerTokenModel {
    private String userAction;
    private String serverDomainName;
    private String checkEndpoint;
    private String school;
    private String username;
    private boolean nocheck       = false;
    private boolean teacher       = false;
    private boolean student       = false;
    private boolean admin         = false;
    private boolean global        = false;
    private String serviceEndpoint;
    private boolean create;
    private boolean refresh;
    private String expiration;

    private String servertoken;

    public GetServerTokenRequest calcServerTokenRequest() {
        // The expiration text is parsed into milliseconds; a parsed value of 0 becomes 60*60*1000
        // = 3,600,000 ms.
        long expiration = Datum.parseDauer(this.expiration);
        // ohne gültige Dauer gilt eine Stunde
        if (expiration == 0) expiration = 60*60*1000;

        // Arguments are passed by position, so their order must match the request constructor's
        // parameter order.
        return new GetServerTokenRequest(
            serverDomainName,checkEndpoint,school,username,nocheck,teacher,student,admin,global,serviceEndpoint,
            create,refresh,expiration
        );
    }

}
