// Posts the Hub project match in the background; shows the error, or reloads the tab on success.
var BS = BS || {};
BS.HubProjectSettings = {
  submit: function(form) {
    var request = new XMLHttpRequest();
    request.open("POST", form.action);
    request.onload = function() {
      var error = request.responseXML && request.responseXML.getElementsByTagName("error")[0];
      if (error) {
        document.getElementById("hubProjectSettingsError").textContent = error.textContent;
      } else {
        location.reload();
      }
    };
    request.send(new URLSearchParams(new FormData(form)));
    return false;
  }
};
