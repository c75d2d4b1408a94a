/*
 * Replaces H2's Java object serialization with FST. register configures the shared
 * FSTConfiguration and installs the singleton as H2's JdbcUtils.serializer; until it runs, H2
 * keeps its own serializer. registerClass adds further classes to the same configuration.
 */
package com.norlafen.jira.jdbc;

import com.norlafen.jira.jdbc.schema.SchemaPublic;

import org.h2.api.JavaObjectSerializer;
import org.nustaq.serialization.FSTConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaObjectSerializerImpl implements JavaObjectSerializer {

    public static JavaObjectSerializer instance = new JavaObjectSerializerImpl();    
    
    private static Logger log = LoggerFactory.getLogger(JavaObjectSerializerImpl.class);
    
    /**
     * Shared by all serialize and deserialize calls; register and registerClass change it, so they
     * should run before data is stored.
     */
    static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

    @Override
    public byte[] serialize(Object obj) throws Exception {        
        return conf.asByteArray(obj);
    }

    @Override
    public Object deserialize(byte[] bytes) throws Exception {
        return conf.asObject(bytes);    
    }
    
    public static void register() {
        try {
            conf.registerClass(SchemaPublic.DocumentWrapper.class);
            conf.setForceSerializable(false);
            conf.setCrossPlatform(false);
            conf.setPreferSpeed(true);
            // Uses the class loader of the thread calling register, so classes must be visible to
            // that loader to deserialize.
            conf.setClassLoader(Thread.currentThread().getContextClassLoader());
            org.h2.util.JdbcUtils.serializer = instance;
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    public static void registerClass(Class target) {
        conf.registerClass(target);
    }
}
