/*
 * Starts the full application context with a mock MVC layer and checks that an anonymous GET of
 * the health endpoint answers 200 with body "true".
 */
package com.gardevik.etender;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 默认模式 (MariaDB) 下启动, 健康检查接口不需要登录
 */
@SpringBootTest
@AutoConfigureMockMvc
class EtenderAppTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void healthCheckAnswersWithoutLogin() throws Exception {
        // No session or credentials are set on the request, so passing shows the endpoint is
        // reachable without logging in.
        mockMvc.perform(get("/server/api/health/check"))
            .andExpect(status().isOk())
            .andExpect(content().string("true"));
    }
}
