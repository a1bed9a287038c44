// Stand-in for the build server host API (not the real host): a listener told when a watched file changes.
package jetbrains.buildServer.configuration;

public interface ChangeListener {
  void changeOccured(String requestor);
}
