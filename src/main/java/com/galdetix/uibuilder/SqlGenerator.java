/*
 * Dumps the rows of a fixed list of tables as SQL INSERT statements, read through the Hibernate
 * session behind the injected JPA entity manager. generate runs SELECT * on each table, maps each
 * row from column to value with the nullable transformer, and renders each map through
 * mapToInsertSequence, one statement per line; the script builder is cleared at the start of each
 * call.
 */
package com.galdetix.uibuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class SqlGenerator {

    private String[] tableNames;
    private StringBuilder sqlScript;
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager entityManager;

    protected Session getCurrentSession() {
        return entityManager.unwrap(Session.class);
    }

    public SqlGenerator(String[] tableNames) {
        this.tableNames = tableNames;
        this.sqlScript = new StringBuilder();
    }


    /**
     * Resolves the table name of each mapped entity through its persister; the list follows the
     * key order of the metadata map.
     */
    private List<String> getAllTables() {

        List<String> tableNames = new ArrayList<>();
        Session session = entityManager.unwrap(Session.class);
        SessionFactory sessionFactory = session.getSessionFactory();

        Map<String, ClassMetadata> map = sessionFactory.getAllClassMetadata();
        Set<String> entityNames = map.keySet();
        for (String entityName : entityNames) {
            SessionFactoryImpl sfImpl = (SessionFactoryImpl) sessionFactory;
            String tableName = ((AbstractEntityPersister) sfImpl.getEntityPersister(entityName)).getTableName();

            tableNames.add(tableName);

        }
        return tableNames;
    }


    public SqlGenerator() throws ClassNotFoundException {

        sqlScript = new StringBuilder();

        // This order is the order of the INSERT statements in the generated script.
        this.tableNames = new String[]{"project", "page", "component", "file_byte_array", "project_page", "page_component"};
    }

    private String mapToInsertSequence(String tableName, Map<String, Object> map) {
        String insert = "INSERT INTO " + tableName + " (!!!) VALUES (???);";

        // Keys and values are walked by two iterators over the same map, which visit entries in
        // matching order, so column i pairs with value i.
        Iterator iterator = map.keySet().iterator();
        Iterator iterator2 = map.values().iterator();

        String columns = "";

        while (iterator.hasNext())
            columns += iterator.next() + ",";

        String values = "";

        while (iterator2.hasNext()) {

            Object obj = iterator2.next();

            // Integers and nulls are written bare, so null becomes the SQL NULL keyword; every
            // other value, numbers of other types included, is quoted as a string. Example: {id=3,
            // name=O'Neil} gives (id,name) VALUES (3,'O''Neil').
            if (obj instanceof Integer || obj == null) {
                values += obj + ",";
            } else {
                // single quotes inside a value are doubled so the literal stays intact
                values += "'" + obj.toString().replace("'", "''") + "',";
            }
        }

        // Cutting the last character drops the trailing comma; an empty map would throw here,
        // since substring would get -1.
        insert = insert.replace("!!!", columns.substring(0, columns.length() - 1));
        insert = insert.replace("???", values.substring(0, values.length() - 1));

        return insert;
    }

    public String generate() {

        sqlScript.setLength(0);
        Session session = getCurrentSession();

        for (String tableName : tableNames) {

            SQLQuery query = session.createSQLQuery("SELECT * from " + tableName);
            query.list();
            query.setResultTransformer(NullableAliasToEntityMapResultTransformer.getInstance());
            List<Map<String, Object>> aliasToValueMapList = query.list();


            for (Map<String, Object> map : aliasToValueMapList) {
                sqlScript.append(mapToInsertSequence(tableName, map));
                sqlScript.append(System.lineSeparator());
            }
        }
        return sqlScript.toString();
    }


}
