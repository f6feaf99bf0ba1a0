/*
 * Declares nine UI beans with session scope, so Spring calls each factory method once per HTTP
 * session. Every user session gets its own instance built with its no-argument constructor.
 * Singletons that inject these beans get a scoped proxy, which resolves to the current session's
 * instance.
 */
package at.letto.setupservice.config;

import at.letto.setupservice.beans.FileEditBean;
import at.letto.setupservice.beans.LdapBean;
import at.letto.setupservice.beans.MysqlCmdBean;
import at.letto.setupservice.beans.PluginEditBean;
import at.letto.setupservice.beans.SchoolConfigBean;
import at.letto.setupservice.beans.SchoolEditBean;
import at.letto.setupservice.beans.SessionBean;
import at.letto.setupservice.beans.UserBean;
import at.letto.setupservice.beans.UserFilterBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.annotation.SessionScope;

@Configuration
public class ScopesConfiguration {

    // Bean für FileEditBean.java
    @Bean
    @SessionScope
    public FileEditBean fileEditBean() {
        return new FileEditBean();
    }

    @Bean
    @SessionScope
    public SchoolEditBean schoolEditBean() {
        return new SchoolEditBean();
    }

    @Bean
    @SessionScope
    public SchoolConfigBean schoolConfigBean() {
        return new SchoolConfigBean();
    }

    @Bean
    @SessionScope
    public MysqlCmdBean mysqlCmdBean() {
        return new MysqlCmdBean();
    }

    @Bean
    @SessionScope
    public SessionBean sessionBean() {
        return new SessionBean();
    }

    @Bean
    @SessionScope
    public UserBean userBean() {
        return new UserBean();
    }

    @Bean
    @SessionScope
    public UserFilterBean userFilterBean() {
        return new UserFilterBean();
    }

    @Bean
    @SessionScope
    public LdapBean ldapBean() {
        return new LdapBean();
    }

    @Bean
    @SessionScope
    public PluginEditBean pluginEditBean() {
        return new PluginEditBean();
    }


}
