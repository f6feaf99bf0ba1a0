package at.letto.setupservice.beans;

import lombok.Data;

/**Session-Bean der MySQL-Konsole (die Seite mysqlcmdEP hat keinen Controller).
 */
@Data
public class MysqlCmdBean {
}
