/*
 * Looks up localized message texts by key from Spring's MessageSource, either for a language code
 * turned into a Locale or with no locale passed.
 */
package at.letto.setupservice.service;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class MessagePropertiesService {
	
	@Autowired
	private MessageSource messageSource;
			
	public String getMessage(String messageIdentifier, String language) {
		Locale locale = new Locale(language);
		return messageSource.getMessage(messageIdentifier,null,locale);
	}
	
    public String getMessage(String messageIdentifier) {
        return messageSource.getMessage(messageIdentifier, null, null);
    }
	
}
