package com.jetbrains.teamcity.ring.web.settings.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A project name as its lower-case words, for comparing names of projects here and in Hub. All
 * comparisons are symmetric.
 */
public class ProjectName {
  @NotNull private final List<String> myWords;

  private ProjectName(@NotNull List<String> words) {
    myWords = words;
  }

  /**
   * Anything but letters and digits separates words, so "My-Project / Core" gives [my, project, core].
   */
  @NotNull
  public static ProjectName parse(@NotNull String name) {
    final List<String> words = new ArrayList<String>();
    for (String word : name.toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{Nd}]+")) {
      if (!word.isEmpty()) {
        words.add(word);
      }
    }
    return new ProjectName(words);
  }

  public boolean isSameAs(@NotNull ProjectName that) {
    return myWords.equals(that.myWords);
  }

  /**
   * Similar names share words, and all the words of one of them stand in the other.
   */
  public boolean isSimilarTo(@NotNull ProjectName that) {
    return computeSimilarity(that) > 0 && (myWords.containsAll(that.myWords) || that.myWords.containsAll(myWords));
  }

  /**
   * The number of distinct words both names have.
   */
  public int computeSimilarity(@NotNull ProjectName that) {
    final Set<String> common = new HashSet<String>(myWords);
    common.retainAll(that.myWords);
    return common.size();
  }
}
