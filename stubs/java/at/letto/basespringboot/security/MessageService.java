// Stand-in for the maker's Spring Boot base library: the message (i18n) service of a service.
package at.letto.basespringboot.security;

import org.springframework.stereotype.Service;

@Service
public class MessageService {
}
