package com.norlafen.jira.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PublicSchemaTest {

    @Test
    void usersComeFromTheHost() throws Exception {
        List<List<Object>> rows = TestHost.query("SELECT USERNAME FROM USERS ORDER BY USERNAME");
        System.out.println(rows);
        assertEquals(3, rows.size());
    }
}
