/*
 * Exercises JsonDBTemplate opened with a set of entity classes and a cipher. The open helper
 * builds a template and creates any collection that has no file yet, so successive templates over
 * one temp directory share the same user.json. One test writes with the current class, reads and
 * writes with a history class, then reads back with the current class again. The others check that
 * remove needs an existing document and that one class set may not map two classes to the same
 * collection.
 */
package com.gardevik.etender.common.jsondb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsondb.InvalidJsonDbApiUsageException;
import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;
import io.jsondb.crypto.Default1Cipher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 按类集合打开库: 当前版本的类和历史版本(*_vN, 从父类继承 @Document/@Id/@Secret 和存取方法)的类读写同一个集合文件;
 * remove(Object) 按对象的类找集合.
 */
class JsonDBTemplateTest {

    /**
     * Default1Cipher gets this key in every template here. Reopening the directory with the same
     * key is what lets one template read Secret values written by another.
     */
    private static final String KEY = "1r8+24pibarAWgS85/Heeg==";

    /** 历史版本的写法: 注解在基类上, 字段和存取方法在上一版本的类里 */
    @Document(collection = "user", schemaVersion = "1.0")
    public static class UserBase {
    }

    /**
     * Fields are public so the tests can set them directly on the empty subclass without going
     * through the accessors.
     */
    public static class User_v0 extends UserBase {
        @Id
        public String userid;
        @Secret
        public String name;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * An empty subclass: every annotation, field and accessor it has comes from its parents, and
     * the tests expect the template to resolve all of them from there.
     */
    public static class User_v3 extends User_v0 {
    }

    /** 当前版本的写法 */
    @Document(collection = "user", schemaVersion = "1.0")
    public static class User {
        @Id
        private String userid;
        @Secret
        private String name;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The template's class set is exactly the arguments. A collection is created only when
     * collectionExists is false, so a second open on the same directory reuses the file and keeps
     * its documents.
     */
    private static JsonDBTemplate open(Path dir, Class<?>... classes) throws Exception {
        Set<Class<?>> set = new HashSet<>();
        Collections.addAll(set, classes);
        JsonDBTemplate db = new JsonDBTemplate(dir.toString(), set, new Default1Cipher(KEY));
        for (Class<?> clazz : classes) {
            if (!db.collectionExists(clazz)) {
                db.createCollection(clazz);
            }
        }
        return db;
    }

    @Test
    void historyVersionClassesReadAndWriteTheCurrentCollection(@TempDir Path dir) throws Exception {
        JsonDBTemplate current = open(dir, User.class);
        User a = new User();
        a.setUserid("a");
        a.setName("Alice");
        current.insert(a);

        // A second template over the same directory, registered with the history class only; it
        // reads the user.json written by the first one.
        JsonDBTemplate history = open(dir, User_v3.class);
        // getCollectionClazz reports the class this template registered for the name, not the
        // class that wrote the file.
        assertThat(history.getCollectionClazz("user")).isEqualTo(User_v3.class);
        User_v3 old = history.findById("a", User_v3.class);
        assertThat(old.name).isEqualTo("Alice");

        User_v3 b = new User_v3();
        b.userid = "b";
        b.name = "Bob";
        // No document has id b yet, so upsert adds it; findAll then returns both ids.
        history.upsert(b);
        assertThat(history.findAll(User_v3.class)).extracting(u -> u.userid).containsExactlyInAnyOrder("a", "b");
        // @Secret 字段按密钥加密后落盘
        String file = new String(Files.readAllBytes(dir.resolve("user.json")), StandardCharsets.UTF_8);
        // The plain id still appears in the file while neither name does, so only the Secret field
        // is transformed on disk.
        assertThat(file).contains("\"b\"").doesNotContain("Bob").doesNotContain("Alice");

        // A third template registered with the current class reads the document the history class
        // wrote, which proves the mapping works in both directions.
        JsonDBTemplate reopened = open(dir, User.class);
        assertThat(reopened.getCollectionClazz("user")).isEqualTo(User.class);
        assertThat(reopened.findById("b", User.class).getName()).isEqualTo("Bob");
    }

    @Test
    void removeTakesTheCollectionOfTheObjectsClass(@TempDir Path dir) throws Exception {
        JsonDBTemplate db = open(dir, User_v3.class);
        User_v3 a = new User_v3();
        a.userid = "a";
        db.insert(a);

        db.remove(a);
        assertThat(db.findAll(User_v3.class)).isEmpty();
        // A second remove of the same object finds nothing to delete and is expected to throw
        // rather than do nothing.
        assertThatThrownBy(() -> db.remove(a)).isInstanceOf(InvalidJsonDbApiUsageException.class);
        // An unknown collection name yields null, not an exception.
        assertThat(db.getCollectionClazz("missing")).isNull();
    }

    @Test
    void aCollectionCanHaveOnlyOneClass(@TempDir Path dir) {
        // Both classes name the collection user, so opening them together is expected to fail with
        // a message naming that collection.
        assertThatThrownBy(() -> open(dir, User.class, User_v3.class))
                .isInstanceOf(InvalidJsonDbApiUsageException.class)
                .hasMessageContaining("user");
    }
}
