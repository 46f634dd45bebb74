/*
 * Serves two invitation endpoints under /server/api/invite. initiate hands the whole servlet
 * request to InquiryService.initiate and returns its JSON. inviteInfo builds a JSON of the
 * logged-in user's contact fields from SecurityService.getCurrentUser. Both catch any exception,
 * log its message and answer 400 with an empty body.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.InquiryService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 发出邀标 Ctrl
 *
 */
@RestController
@RequestMapping("/server/api/invite")
public class InvitationCtrl {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private InquiryService inquiryService;

    private SecurityService securityService;

    public InvitationCtrl(InquiryService inquiryService,  SecurityService securityService) {
        this.inquiryService = inquiryService;
        this.securityService = securityService;
    }

    /**
     * 发起询标
     *
     * @param request 请求
     * @return 询标结果
     */
    @Timed
    @GetMapping("/invitation_postform")
    public ResponseEntity<JSONObject> initiate(HttpServletRequest request) {
        try {
            // The log line runs before the service call, so it is written even when the call then
            // throws.
            log.info("/invitation_postform success !!!");
            // The request is passed on unparsed, so reading its parameters is left to the service.
            return ResponseEntity.ok().body(inquiryService.initiate(request));
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/invitation_postform error !!!" + e.getMessage());
            // Checked and runtime exceptions alike end here, so the caller gets 400 with no body
            // and no error detail.
            return ResponseEntity.badRequest().body(null);
        }
    }


    /**
     *  取得邀请者信息
     * @return ResponseEntity<JSONObject>
     * @throws Exception
     */
    @Timed
    @RequestMapping(value = "/invitation_zinfo")
    public ResponseEntity<JSONObject> inviteInfo() throws Exception {
        try {
            User u = securityService.getCurrentUser();

            // isPost stays 0 when a user is logged in and becomes -1 when getCurrentUser returns
            // null; in that case jo holds only isPost and the response is still 200.
            int isPost = 0;
            JSONObject jo = new JSONObject();
            if (null != u) {
                jo.put("name", u.getName());
                //为空的字段设置为空字符串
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
                    jo.put("fax", u.getFax());
                }

                jo.put("company", u.getCompany());
                jo.put("email", u.getEmail());

                if (null == u.getTelephone()) {
                    // The key "hp" carries getTelephone, a different field from the "tel" key
                    // filled from getTel.
                    jo.put("hp", "");
                } else {
                    jo.put("hp", u.getTelephone());
                }

            } else {
                isPost = -1;
            }
            // Set in both branches, so the client can always read isPost to tell a logged-in user
            // from none.
            jo.put("isPost", isPost);
            log.info("/invitation_zinfo success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/invitation_zinfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }


}
