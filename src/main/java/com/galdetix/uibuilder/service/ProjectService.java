package com.galdetix.uibuilder.service;

import com.galdetix.uibuilder.domain.Project;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the open project, with its pages, components and images, so that SqlGenerator can dump
 * it.
 */
@Service
@Transactional
public class ProjectService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The rows stored before are deleted first, so saving the same project again leaves one copy.
     * merge stores copies and leaves the project's own objects and lists as they are.
     */
    public void save(Project project) {
        // Links and the rows that point at others go before the rows they point at.
        for (String tableName : new String[]{"page_component", "project_page", "component", "page", "project",
                "file_byte_array"}) {
            entityManager.createNativeQuery("DELETE FROM " + tableName).executeUpdate();
        }
        entityManager.merge(project);
    }
}
