/*
 * Serves data for the main contractor's inquiry invitation page. initiate passes the raw request
 * to InquiryService. inviteInfo builds the current user's contact details as JSON for the
 * invitation page. Any exception in either method is logged and turned into a 400 with a null
 * body.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_quoted.service.imp.InquiryService;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/invite")
@Api(tags = "总包-询价页面邀请函")
public class InvitationCtrl {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private InquiryService inquiryService;

    private SecurityService securityService;

	public InvitationCtrl(InquiryService inquiryService,
			SecurityService securityService) {
		super();
		this.inquiryService = inquiryService;
		this.securityService = securityService;
	}



	/**
	 *  邀请处理-before
	 */
    @Timed
    @GetMapping("/invitation_postform")
	@ApiOperation(value = "前端没用到")
    public ResponseEntity<JSONObject> initiate(HttpServletRequest request) {
        try {
            log.info("/invitation_postform success !!!");
            // The service receives the whole servlet request, so it reads its own parameters.
            return ResponseEntity.ok().body(inquiryService.initiate(request));
        } catch(Exception e) {
            e.printStackTrace();
            log.info("/invitation_postform error !!!" +  e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    
    /**
     *  显示'招标纪要接收资料方信息'
     */
    @Timed
    @RequestMapping(value = "/invitation_zinfo", method = RequestMethod.GET)
    @ApiOperation(value = "获取邀请函信息")
    public ResponseEntity<JSONObject> inviteInfo() throws Exception {
    	try {
            // Without a logged-in user, the reply holds only isPost = -1. With a user it holds the
            // contact fields and isPost = 0.
            User u = securityService.getCurrentUser();
            int isPost = 0;   // 是否有效
            JSONObject jo = new JSONObject();
            if (u != null) {
                jo.put("name", u.getName());
                // Address, tel, fax and the mobile number (hp) are sent as empty strings when
                // null, so the page always gets a string. Name, company and email are put as they
                // are and may be null.
                if (null == u.getAddress()) {
                    jo.put("address", "");
                } else {
                    jo.put("address", u.getAddress());
                }
                
                if (null == u.getTel()) {
                    jo.put("tel", "");
                } else {
                    jo.put("tel", u.getTel());
                }
                
                if (null == u.getFax()) {
                    jo.put("fax", "");
                } else {
                    jo.put("fax", u.getFax());   // 传真
                }
                
                jo.put("company", u.getCompany());
                jo.put("email", u.getEmail());

                if (null == u.getTelephone()) {
                    jo.put("hp", "");
                } else {
                    jo.put("hp", u.getTelephone());  // 手机号码
                }
            } else {
                isPost = -1;
            }

            jo.put("isPost", isPost);

            log.info("/invitation_zinfo success !!!");

            return ResponseEntity.ok().body(jo);
    	} catch(Exception e) {
            e.printStackTrace();
            log.info("/invitation_zinfo error !!!" +  e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

}
