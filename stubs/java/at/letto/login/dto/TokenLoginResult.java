// Stand-in for the maker's login-service library: the answer of a token refresh.
package at.letto.login.dto;

import at.letto.security.LettoToken;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TokenLoginResult {
    /** neues Token oder null */
    private LettoToken lettoToken;
}
