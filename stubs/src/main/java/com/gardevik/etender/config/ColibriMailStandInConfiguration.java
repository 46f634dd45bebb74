/*
 * Part of the stand-in for the maker's PaaS mail client (com.gardevik.paas.colibri.client.EmailClient, in stubs/): the
 * maker's cloud mail service can't be had here, so the stand-in sends through the SMTP server of the settings.
 * This configuration hands Spring's JavaMailSender (spring.mail.*) to the stand-in client at start-up.
 */
package com.gardevik.etender.config;

import com.gardevik.paas.colibri.client.EmailClient;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;

@Configuration
public class ColibriMailStandInConfiguration {

    public ColibriMailStandInConfiguration(ObjectProvider<JavaMailSender> mailSender) {
        EmailClient.useMailSender(mailSender.getIfAvailable());
    }
}
