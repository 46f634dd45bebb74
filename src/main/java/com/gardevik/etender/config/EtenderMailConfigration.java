/*
 * Holds the string settings bound from properties under the etender-mail prefix, with no parsing,
 * defaults or validation, so any key left unset stays null. The fields are public and are also
 * exposed through getters and setters; the setters are how Spring Boot's binder fills them.
 */
package com.gardevik.etender.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "etender-mail")
public class EtenderMailConfigration {
    /**
     * Read directly as a field by GlobalExceptionHandler, which uses it as the sender of error
     * mails.
     */
    public String fromEmail;
    public String resetPassword;
    public String defaultEmail;
    public String defaultPassword;
        
    /**
     * Mail transport settings; the port is kept as text, so whoever opens a connection must
     * convert it.
     */
    public String mail_protocol;
    public String mail_port;
    public String mail_from;
    public String mail_name;
    /**
     * The SMTP credentials are held in memory as plain strings, exactly as configured.
     */
    public String smtp_username;
    public String smtp_password;
    public String mail_host;
	public String invitation_enclosure;
    
    
    
	public String getFromEmail() {
		return fromEmail;
	}
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	public String getResetPassword() {
		return resetPassword;
	}
	public void setResetPassword(String resetPassword) {
		this.resetPassword = resetPassword;
	}
	public String getDefaultEmail() {
		return defaultEmail;
	}
	public void setDefaultEmail(String defaultEmail) {
		this.defaultEmail = defaultEmail;
	}
	public String getDefaultPassword() {
		return defaultPassword;
	}
	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	
	
	
	public String getMail_protocol() {
		return mail_protocol;
	}
	public void setMail_protocol(String mail_protocol) {
		this.mail_protocol = mail_protocol;
	}
	public String getMail_port() {
		return mail_port;
	}
	public void setMail_port(String mail_port) {
		this.mail_port = mail_port;
	}
	public String getMail_from() {
		return mail_from;
	}
	public void setMail_from(String mail_from) {
		this.mail_from = mail_from;
	}
	public String getMail_name() {
		return mail_name;
	}
	public void setMail_name(String mail_name) {
		this.mail_name = mail_name;
	}
	public String getSmtp_username() {
		return smtp_username;
	}
	public void setSmtp_username(String smtp_username) {
		this.smtp_username = smtp_username;
	}
	public String getSmtp_password() {
		return smtp_password;
	}
	public void setSmtp_password(String smtp_password) {
		this.smtp_password = smtp_password;
	}
	public String getMail_host() {
		return mail_host;
	}
	public void setMail_host(String mail_host) {
		this.mail_host = mail_host;
	}

	
	public String getInvitation_enclosure() {
		return invitation_enclosure;
	}
	public void setInvitation_enclosure(String invitation_enclosure) {
		this.invitation_enclosure = invitation_enclosure;
	}
	
	
    
}
