/*
 * Builds HTML forms either from a form's model, from its display-map objects, or from an HTML
 * resource on the classpath. createForm picks the form's source by whether the form's
 * controller-specific object is a DisplayMapObject, while getForm loads a resource named after the
 * set and form. The post action is mutable state handed to every form built, so forms created
 * after updatePostAction get the new value. mergeInfo and mergeText combine two forms' data and
 * text.
 */
package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class HTMLFormProducer implements FormProducer {
  private FormSetBundleInfoProducer formSetBundleInfoProducer;
  private String postAction;

  public HTMLFormProducer(
      FormSetBundleInfoProducer formSetBundleInfoProducer, String postAction) {
    this.formSetBundleInfoProducer = formSetBundleInfoProducer;
    this.postAction = postAction;
  }

  @Override
  public void updatePostAction(String postAction) {
    this.postAction = postAction;
  }

  @Override
  public FormSetBundleInfoProducer getFormSetBundleInfoProducer() {
    return formSetBundleInfoProducer;
  }

  @Override
  public Form createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo) {
    // A null controller-specific object also fails instanceof, so such forms take this path and
    // the set's object is never cast.
    if (!(formInfo.getControllerSpecificObject() instanceof DisplayMapObject)) {
      // a form known by its model alone (a VPlus form)
      return new HTMLForm(formSetBundleInfo.getName(), formInfo, postAction);
    }
    // Once the form's object is a DisplayMapObject, the set's object is cast without a check.
    DisplayMapSetObject displayMapSetObject =
        (DisplayMapSetObject) formSetInfo.getControllerSpecificObject();
    DisplayMapObject displayMapObject =
        (DisplayMapObject) formInfo.getControllerSpecificObject();
    // The display-map object is held by formInfo and reused across calls, so it is reset before a
    // new form wraps it.
    displayMapObject.reinitialize();
    return new HTMLForm(displayMapSetObject, displayMapObject, postAction);
  }

  @Override
  public Form getForm(FormSetInfo formSetInfo, FormInfo formInfo) {
    // For example, set "MAIN" and form "MENU" look up "MAIN_MENU.html".
    return getFormByResourceName(formSetInfo.getName() + "_" + formInfo.getName());
  }

  private HTMLForm getFormByResourceName(String resourceName) {
    // The resource is resolved through this class's class loader, and an absent resource yields
    // null from this method.
    Optional<URL> resourceURI = getResource(resourceName + ".html");
    if(resourceURI.isPresent()) {
      try (InputStream resourceStream = resourceURI.get().openStream()) {
        // Lines are read as UTF-8 and rejoined with "\n", so "\r\n" endings become "\n" and any
        // trailing newline is dropped.
        List<String> resourceLines = new BufferedReader(
            new InputStreamReader(resourceStream, StandardCharsets.UTF_8))
            .lines().collect(Collectors.toList());
        return new HTMLForm(String.join("\n", resourceLines), postAction);
      } catch (IOException e) {
        // A read failure only prints its message and falls through to return null.
        System.out.println(e.getMessage());
      }
    }
    return null;
  }

  private Optional<URL> getResource(String resourceName) {
    return Optional.ofNullable(
        this.getClass().getClassLoader().getResource(resourceName));
  }

  @Override
  public Object[] mergeInfo(Object[] f1, Object[] f2) {
    // Each array holds bundle info, set info, form info and a string map at indices 0 to 3;
    // without second form info the first array is returned unchanged.
    if(f2[2] == null) {
      return f1;
    }

    FormInfo f1FormInfo = (FormInfo) f1[2];
    Map<String, String> f1Map = (Map<String, String>) f1[3];
    FormSetBundleInfo formSetBundleInfo = (FormSetBundleInfo)f2[0];
    FormSetInfo formSetInfo = (FormSetInfo)f2[1];
    FormInfo f2FormInfo = (FormInfo)f2[2];
    Map<String, String> f2Map = (Map<String, String>) f2[3];

    // Copy the first form's nested content node into the second form's tree
    f2FormInfo.
        getChildNodes().item(0).
        getChildNodes().item(0).
        getChildNodes().item(0).
        getChildNodes().item(0).
        appendChild(
            f2FormInfo.copyNode(

                f1FormInfo.
                    getChildNodes().item(0).
                    getChildNodes().item(0).
                    getChildNodes().item(0).
                    getChildNodes().item(0).
                    getChildNodes().item(0)
            )
        );

    // On duplicate keys the first form's values win, and f2's map and node tree are changed in
    // place.
    f2Map.putAll(f1Map);
    return new Object[] {
      formSetBundleInfo,
      formSetInfo,
      f2FormInfo,
      f2Map
    };
  }

  @Override
  public String mergeText(String text, String context) {
    // The context is prepended, so text "B" with context "A" gives "AB".
    return context + text;
  }
}
