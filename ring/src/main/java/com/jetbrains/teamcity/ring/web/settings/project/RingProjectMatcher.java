/*
 * Matches a TeamCity project to one of a set of Ring projects by comparing parsed names. The
 * constructor indexes the named Ring projects by id. matchRingProject then checks each one against
 * the project's short name and its full name. An exact match wins at once; otherwise similar
 * candidates are collected per name kind, and a single candidate, or a single highest-scoring one,
 * is chosen.
 */
package com.jetbrains.teamcity.ring.web.settings.project;

import com.jetbrains.teamcity.ring.RingId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.jetpass.rest.dto.ProjectJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingProjectMatcher {

    @NotNull
    private final Map<RingId, RingProject> myRingProjects;

    public RingProjectMatcher(@NotNull Collection<ProjectJSON> ringProjects) {
        myRingProjects = new HashMap<RingId, RingProject>();
        for (ProjectJSON ringProject : ringProjects) {
            String projectName = ringProject.getName();
            // Ring projects without a name are never stored, so they can never be matched.
            if (projectName != null) {
                myRingProjects.put(RingId.createFrom(ringProject), new RingProject(ringProject, ProjectName.parse(projectName)));
            }
        }
    }

    @Nullable
    public ProjectJSON matchRingProject(@NotNull SProject project) {
        ProjectName projectName = ProjectName.parse(project.getName());
        final ProjectName projectFullName = ProjectName.parse(project.getFullName());

        List<RingProject> similarNameProjects = new ArrayList<RingProject>(),
                similarFullNameProjects = new ArrayList<RingProject>();
        // HashMap iteration order is unspecified, so if several Ring projects are the same as a
        // name, whichever is reached first is returned.
        for (RingProject ringProject : myRingProjects.values()) {
            ProjectName ringProjectName = ringProject.getProjectName();
            if (ringProjectName.isSameAs(projectName) || ringProjectName.isSameAs(projectFullName)) {
                return ringProject.getProjectJSON();
            }
            if (ringProjectName.isSimilarTo(projectName)) {
                similarNameProjects.add(ringProject);
            }
            if (ringProjectName.isSimilarTo(projectFullName)) {
                similarFullNameProjects.add(ringProject);
            }
        }
        // A single short-name candidate takes priority over a single full-name one. For example,
        // with one short-name candidate and three full-name candidates, the short-name one is
        // returned.
        if (similarNameProjects.size() == 1) {
            return similarNameProjects.get(0).getProjectJSON();
        }
        if (similarFullNameProjects.size() == 1) {
            return similarFullNameProjects.get(0).getProjectJSON();
        }
        // Scoring runs only when exactly one list is non-empty. If both lists are empty, or both
        // hold two or more candidates, the method returns null.
        if (similarNameProjects.isEmpty()) {
            if (!similarFullNameProjects.isEmpty()) {
                // Full-name candidates are ranked by how similar the short name is to each of
                // them.
                return getMostSimilarProject(similarFullNameProjects, new SimilarityCalculator() {
                    @Override
                    public int computeSimilarity(@NotNull ProjectName ringProjectName) {
                        return projectName.computeSimilarity(ringProjectName);
                    }
                });
            }
        } else if (similarFullNameProjects.isEmpty()) {
            // Short-name candidates are ranked by how similar each one is to the full name.
            return getMostSimilarProject(similarNameProjects, new SimilarityCalculator() {
                @Override
                public int computeSimilarity(@NotNull ProjectName ringProjectName) {
                    return ringProjectName.computeSimilarity(projectFullName);
                }
            });
        }
        return null;
    }

    // Returns null when more than one project shares the highest similarity.
    @Nullable
    private static ProjectJSON getMostSimilarProject(@NotNull List<RingProject> similarProjects,
                                                    @NotNull SimilarityCalculator similarityCalculator) {
        // Both callers pass non-empty lists; an empty list is rejected with an exception instead
        // of a null result.
        if (similarProjects.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // The first candidate seeds the best. A later, strictly higher score replaces it and
        // resets the count to one, while an equal score only raises the count. For example, scores
        // 3, 5, 5 leave a best of 5 counted twice, so the result is null.
        RingProject mostSimilarRingProject = similarProjects.get(0);
        int maxSimilarity = similarityCalculator.computeSimilarity(mostSimilarRingProject.getProjectName());
        int projectsWithMaxSimilarityCount = 1;
        for (int i = 1; i < similarProjects.size(); i++) {
            RingProject ringProject = similarProjects.get(i);
            int similarity = similarityCalculator.computeSimilarity(ringProject.getProjectName());
            if (similarity > maxSimilarity) {
                mostSimilarRingProject = ringProject;
                maxSimilarity = similarity;
                projectsWithMaxSimilarityCount = 1;
            } else if (similarity == maxSimilarity) {
                projectsWithMaxSimilarityCount++;
            }
        }
        return (projectsWithMaxSimilarityCount == 1) ? mostSimilarRingProject.getProjectJSON() : null;
    }

    private interface SimilarityCalculator {

        int computeSimilarity(@NotNull ProjectName ringProjectName);
    }

    /**
     * Pairs a Ring project's JSON with its name, which is parsed once at construction so lookups
     * do not parse it again.
     */
    protected static class RingProject {
        @NotNull
        private final ProjectJSON myProjectJSON;
        @NotNull
        private final ProjectName myProjectName;

        protected RingProject(@NotNull ProjectJSON projectJSON, @NotNull ProjectName projectName) {
            myProjectJSON = projectJSON;
            myProjectName = projectName;
        }

        @Nullable
        public RingId getProjectId() {
            // Builds the id from the JSON on each call instead of storing it.
            return RingId.createFrom(myProjectJSON);
        }

        @NotNull
        public ProjectJSON getProjectJSON() {
            return myProjectJSON;
        }

        @NotNull
        private ProjectName getProjectName() {
            return myProjectName;
        }
    }
}
