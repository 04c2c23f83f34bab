/*
 * Runs the nested-jar dependency conflict check once, when Spring creates this configuration bean;
 * the check runs unless server.melnetix.conflict-jar.check.enabled is set to a value other than
 * true.
 */
package com.melnetix.external.tools;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "server.melnetix.conflict-jar.check.enabled" , havingValue = "true", matchIfMissing = true)
public class ConflictDependencyCheckAutoConfigure {

    private static final Log logger = LogFactory.getLog(ConflictDependencyCheckAutoConfigure.class);

    @PostConstruct
    public void init() {
        try {
            ConflictDependencyCheckUtil.check();
        } catch (Exception e) {
            // Any exception from the check is only logged as a warning, so a failed check never
            // stops the application context from starting.
            logger.warn(e);
        }
    }
}
