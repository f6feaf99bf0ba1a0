/*
 * Serves static assets bundled in the classpath under /static/config/open to URLs below
 * /setup/open. Each handler maps a URL segment to a classpath folder, opens the resource with
 * getResourceAsStream, and streams it back in an InputStreamResource. CSS and JavaScript get a
 * fixed content type; images, fontawesome and doc files get one derived from the file suffix;
 * fonts and the head include are sent without one. Any exception while locating or wrapping the
 * stream ends in a 404. The fontawesome and doc handlers accept arbitrary subpaths and try two
 * candidate resource names before giving up.
 */
package at.letto.setupservice.controller;

import javax.servlet.http.HttpServletRequest;

import java.io.InputStream;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MimeType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Controller für http-Requests
 */
@Controller
public class StaticHttpController {

    /**
     * Single-segment lookup: for example, /setup/open/css/main.css reads
     * /static/config/open/css/main.css and is always labelled text/css.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/css/{itemId}")
    public ResponseEntity<InputStreamResource> getItemCss(@PathVariable String itemId)
    {
        try {
            final InputStream data = getClass().getResourceAsStream("/static/config/open/css/" + itemId);
            return ResponseEntity.ok().contentType(MediaType.valueOf("text/css")).body(new InputStreamResource(data));
        } catch (Exception ex) {
            // Any exception raised while opening or wrapping the stream becomes a 404 instead of a
            // server error.
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * The ** pattern accepts nested paths below fontawesome, so the file name has to be recovered
     * from request attributes set by Spring's handler mapping.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/fontawesome/**")
    public ResponseEntity<InputStreamResource> getItemFontawesome(HttpServletRequest request)
    {
        try {
            String patternAttribute = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            String mappingAttribute = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
            patternAttribute = patternAttribute.substring("/setup/open/fontawesome".length());
            mappingAttribute = mappingAttribute.substring("/setup/open/fontawesome".length());
            InputStream data = null;
            String name = "";
            // The actual request path is tried first; the name derived from the pattern is only a
            // fallback when the first lookup yields no stream.
            try {
                data = getClass().getResourceAsStream("/static/config/open/fontawesome" + mappingAttribute);
                name = mappingAttribute;
            } catch (Exception e ) {}
            if ( data == null ) {
                try {
                    data = getClass().getResourceAsStream("/static/config/open/fontawesome" + patternAttribute);
                    name = patternAttribute;
                } catch (Exception e) {}
            }
            // If neither candidate yields a stream, the handler returns 404 directly.
            if (data==null) return ResponseEntity.notFound().build();

            MediaType contentType=null;
            // Suffix checks are case-insensitive and mutually exclusive, so at most one sets the
            // type; for example, LOGO.PNG gives image/png.
            if ( name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") ) contentType = MediaType.IMAGE_JPEG;
            if ( name.toLowerCase().endsWith(".png") ) contentType = MediaType.IMAGE_PNG;
            if ( name.toLowerCase().endsWith(".gif") ) contentType = MediaType.IMAGE_GIF;

            // Without a recognised image suffix, the body is sent with no explicit content type.
            if ( contentType!=null ) return ResponseEntity.ok().contentType(contentType).body(new InputStreamResource(data));
            else return ResponseEntity.ok().body(new InputStreamResource(data));
        } catch (Exception ex) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Fonts are streamed without a content type, whatever their extension.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/fonts/{itemId}")
    public ResponseEntity<InputStreamResource> getItemFonts(@PathVariable String itemId)
    {
        try {
            final InputStream data = getClass().getResourceAsStream("/static/config/open/fonts/" + itemId);
            return ResponseEntity.ok().body(new InputStreamResource(data));
        } catch (Exception ex) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Works like the css handler, but the content type comes from the item's suffix, using the
     * same rules as the fontawesome handler.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/images/{itemId}")
    public ResponseEntity<InputStreamResource> getItemImages(@PathVariable String itemId)
    {
        try {
            final InputStream data = getClass().getResourceAsStream("/static/config/open/images/" + itemId);

            MediaType contentType=null;
            if ( itemId.toLowerCase().endsWith(".jpg") || itemId.toLowerCase().endsWith(".jpeg") ) contentType = MediaType.IMAGE_JPEG;
            if ( itemId.toLowerCase().endsWith(".png") ) contentType = MediaType.IMAGE_PNG;
            if ( itemId.toLowerCase().endsWith(".gif") ) contentType = MediaType.IMAGE_GIF;

            if ( contentType!=null ) return ResponseEntity.ok().contentType(contentType).body(new InputStreamResource(data));
            else return ResponseEntity.ok().body(new InputStreamResource(data));
        } catch (Exception ex) {
            return ResponseEntity.notFound().build();
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/js/{itemId}")
    public ResponseEntity<InputStreamResource> getItemJs(@PathVariable String itemId)
    {
        try {
            final InputStream data = getClass().getResourceAsStream("/static/config/open/js/" + itemId);
            // Scripts are always labelled application/javascript with the UTF-8 charset.
            return ResponseEntity.ok()
                    .contentType(MediaType.asMediaType(MimeType.valueOf("application/javascript;charset=UTF-8"))).
                    body(new InputStreamResource(data));
        } catch (Exception ex) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * A single fixed file, sent without a content type.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/head_include.html")
    public ResponseEntity<InputStreamResource> getItemHeadInclude()
    {
        try {
            final InputStream data = getClass().getResourceAsStream("/static/config/open/head_include.html");
            return ResponseEntity.ok().body(new InputStreamResource(data));
        } catch (Exception ex) {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Uses the same two-candidate lookup and suffix-based typing as the fontawesome handler,
     * rooted at the doc folder instead.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/setup/open/doc/**")
    public ResponseEntity<InputStreamResource> getItemDoc(HttpServletRequest request)
    {
        try {
            String patternAttribute = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            String mappingAttribute = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
            patternAttribute = patternAttribute.substring("/setup/open/doc".length());
            mappingAttribute = mappingAttribute.substring("/setup/open/doc".length());
            InputStream data = null;
            String name = "";
            try {
                data = getClass().getResourceAsStream("/static/config/open/doc" + mappingAttribute);
                name = mappingAttribute;
            } catch (Exception e ) {}
            if ( data == null ) {
                try {
                    data = getClass().getResourceAsStream("/static/config/open/doc" + patternAttribute);
                    name = patternAttribute;
                } catch (Exception e) {}
            }
            if (data==null) return ResponseEntity.notFound().build();

            MediaType contentType=null;
            if ( name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") ) contentType = MediaType.IMAGE_JPEG;
            if ( name.toLowerCase().endsWith(".png") ) contentType = MediaType.IMAGE_PNG;
            if ( name.toLowerCase().endsWith(".gif") ) contentType = MediaType.IMAGE_GIF;

            if ( contentType!=null ) return ResponseEntity.ok().contentType(contentType).body(new InputStreamResource(data));
            else return ResponseEntity.ok().body(new InputStreamResource(data));
        } catch (Exception ex) {
            return ResponseEntity.notFound().build();
        }
    }
}
