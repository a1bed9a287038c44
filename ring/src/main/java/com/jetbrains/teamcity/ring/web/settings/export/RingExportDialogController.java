/*
 * Runs the Hub export dialog. A GET renders the dialog JSP with the registered exporter factories
 * and the user groups that have something to export. A POST checks the chosen group, the chosen
 * options and the Hub status, builds a user-details exporter for each enabled factory, and passes
 * them to the exporter service. Export roots are computed by recursing into subgroups. Validation
 * problems are collected in ActionErrors and written into the XML response only when there are
 * any.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.sync.accounts.export.ExportException;
import com.jetbrains.teamcity.ring.sync.accounts.export.ExportUtil;
import com.jetbrains.teamcity.ring.sync.accounts.export.TeamCityToRingExporter;
import com.jetbrains.teamcity.ring.sync.accounts.export.UserDetailsExporter;
import com.jetbrains.teamcity.ring.web.settings.RingSettingsPageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.BaseFormXmlController;
import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroup;
import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.util.StringUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.springframework.web.servlet.ModelAndView;

public class RingExportDialogController extends BaseFormXmlController {
  @NotNull public static final String PATH = "/hubPlugin/export.html";
  /**
   * A factory counts as enabled when the request parameter made of this prefix plus its factory id
   * (the factory's class name) parses as true.
   */
  @NotNull public static final String FACTORY_ENABLED_PREFIX = "factoryEnabled:";
  /**
   * Error id used for failures during the export itself, both unexpected exceptions and
   * ExportException.
   */
  @NotNull private static final String EXPORT_ERROR_ID = "export";
  @NotNull private static final String EXPORT_USER_GROUP_KEY_PARAM = "exportUserGroupKey";
  @NotNull private final UserDetailsExporterFactoryRegistryEx myRegistry;
  @NotNull private final TeamCityToRingExporter myExporter;
  @NotNull private final UserGroupManager myUserGroupManager;
  @NotNull private final HubStatusProvider myHubStatusProvider;
  @NotNull private final String myJspPath;

  public RingExportDialogController(@NotNull SBuildServer server,
                                    @NotNull RingSettingsPageContext context,
                                    @NotNull UserDetailsExporterFactoryRegistryEx registry,
                                    @NotNull TeamCityToRingExporter exporter,
                                    @NotNull UserGroupManager userGroupManager,
                                    @NotNull HubStatusProvider hubStatusProvider) {
    super(server);
    myRegistry = registry;
    myExporter = exporter;
    myUserGroupManager = userGroupManager;
    myHubStatusProvider = hubStatusProvider;
    myJspPath = context.getResourcePath("settings/export/exportDialog.jsp");
    context.registerController(PATH, "You do not have permissions to trigger Hub export", this);
  }

  @Override
  protected ModelAndView doGet(@NotNull HttpServletRequest request,
                               @NotNull HttpServletResponse response) {
    // The bean pairs every registered factory wrapper, in the registry's sorted order, with the
    // groups whose subtree holds at least one exportable user or group.
    final ExportBean exportBean = new ExportBean(myRegistry.getAllFactoryWrappers(), collectExportRoots(myUserGroupManager.getUserGroups()));
    return new ModelAndView(myJspPath, Collections.singletonMap("exportBean", exportBean));
  }

  @NotNull
  private static List<ExportRoot> collectExportRoots(@NotNull Collection<SUserGroup> userGroups) {
    final List<ExportRoot> result = new ArrayList<ExportRoot>();
    final Map<String, ExportRoot> cache = new HashMap<String, ExportRoot>();
    for (SUserGroup userGroup: userGroups) {
      final ExportRoot root = getExportRoot(userGroup, cache);
      if (root.getUserToExportCount() != 0 || root.getUserGroupToExportCount() != 0) {
        result.add(root);
      }
    }
    return result;
  }

  @NotNull
  private static ExportRoot getExportRoot(@NotNull SUserGroup userGroup, @NotNull Map<String, ExportRoot> cache) {
    final ExportRoot root = cache.get(userGroup.getKey());
    if (root != null) {
      return root;
    }
    final Set<Long> userToExportIds = new HashSet<Long>();
    for (User user: userGroup.getDirectUsers()) {
      if (ExportUtil.isToExport(user)) {
        userToExportIds.add(user.getId());
      }
    }
    final Set<String> userGroupToExportKeys = new HashSet<String>();
    if (ExportUtil.isToExport(userGroup)) {
      userGroupToExportKeys.add(userGroup.getKey());
    }
    for (UserGroup subgroup: userGroup.getDirectSubgroups()) {
      if (subgroup instanceof SUserGroup) {
        ExportRoot subRoot = getExportRoot((SUserGroup)subgroup, cache);
        userToExportIds.addAll(subRoot.getUserToExportIds());
        userGroupToExportKeys.addAll(subRoot.getUserGroupToExportKeys());
      }
    }
    return new ExportRoot(userGroup, userToExportIds, userGroupToExportKeys);
  }

  @Override
  protected void doPost(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull Element xmlResponse) {
    final ActionErrors errors = new ActionErrors();
    try {
      doExport(request, errors);
    } catch (Exception e) {
      RingConstants.AUTH_LOG.error("Failed to export data to Hub: " + e, e);
      errors.addError(EXPORT_ERROR_ID, "Failed to export data to Hub: " + e.getMessage());
    }
    if (errors.hasErrors()) {
      errors.serialize(xmlResponse);
    }
  }

  /**
   * Stops at the first failing check (missing key, unknown group, no option selected) and records
   * an error tied to that field. A Hub status error message aborts the export by throwing, and
   * doPost reports it.
   */
  private void doExport(@NotNull HttpServletRequest request, @NotNull ActionErrors errors) {
    final String exportUserGroupKey = request.getParameter(EXPORT_USER_GROUP_KEY_PARAM);
    if (StringUtil.isEmptyOrSpaces(exportUserGroupKey)) {
      errors.addError(EXPORT_USER_GROUP_KEY_PARAM, "User group to export is not specified");
      return;
    }
    final SUserGroup exportUserGroup = myUserGroupManager.findUserGroupByKey(exportUserGroupKey);
    if (exportUserGroup == null) {
      errors.addError(EXPORT_USER_GROUP_KEY_PARAM, "User group does not exist");
      return;
    }
    // Boolean.parseBoolean returns false for a missing parameter, so an absent option counts as
    // unchecked.
    final boolean exportUsers = Boolean.parseBoolean(request.getParameter("exportUsers"));
    final boolean exportUserGroups = Boolean.parseBoolean(request.getParameter("exportUserGroups"));
    if (!exportUsers && !exportUserGroups) {
      errors.addError("exportOptions", "Select members to export");
      return;
    }
    final String errorMessage = myHubStatusProvider.getActualHubStatus().getErrorMessage();
    if (errorMessage != null) {
      throw new IllegalStateException(errorMessage);
    }
    final List<UserDetailsExporter> exporters = new ArrayList<UserDetailsExporter>();
    // Exporters are built only when users are exported, so an export of groups alone passes an
    // empty list.
    if (exportUsers) {
      for (UserDetailsExporterFactoryWrapper factoryWrapper: myRegistry.getAllFactoryWrappers()) {
        String factoryId = factoryWrapper.getFactoryId();
        if (Boolean.parseBoolean(request.getParameter(FACTORY_ENABLED_PREFIX + factoryId))) {
          // The factory receives the shared errors, so it can record its own validation problems.
          // A null result is skipped.
          final UserDetailsExporter exporter = factoryWrapper.getFactory().createExporter(request, errors);
          if (exporter != null) {
            exporters.add(exporter);
          }
        }
      }
    }
    // Checked after all factories have run, so errors from every enabled factory are reported
    // together and no export starts.
    if (errors.hasErrors()) {
      return;
    }
    try {
      myExporter.runExport(exportUserGroup, exporters, exportUsers, exportUserGroups);
    } catch (ExportException e) {
      errors.addError(EXPORT_ERROR_ID, e.getMessage());
    }
  }
}
