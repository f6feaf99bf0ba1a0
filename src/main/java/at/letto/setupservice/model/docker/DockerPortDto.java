/*
 * One port mapping, where a port of 0 means unset; portsHtml skips entries whose containerport is
 * 0.
 */
package at.letto.setupservice.model.docker;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerPortDto {
    public String ip = "";
    public int hostport = 0;
    public int containerport = 0;
    public String protocol = "tcp";
}
