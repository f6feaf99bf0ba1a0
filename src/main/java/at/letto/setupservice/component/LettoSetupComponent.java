/*
 * Holds one LettoToken for each HTTP session; Spring creates a separate instance per user session,
 * and callers read or replace the token through the Lombok getter and setter.
 */
package at.letto.setupservice.component;

import at.letto.security.LettoToken;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

@Component
@SessionScope
public class LettoSetupComponent {

    @Getter
    @Setter
    private LettoToken lettoToken;

}
