// The game's entry script. GameLauncher evaluates this file, then calls startRun(width, height):
// a title, a line of status text, and two buttons: one signs in through the anti-addiction kit
// (callLogin), one asks for a rewarded ad (SAL_showADVideo). Their answers show in the status line.
var stage = -1;
var statusText = -1;
var gameIndex = "878682";

function showStatus(message) {
    if (statusText >= 0) {
        SAL_removeElement(stage, statusText);
        SAL_destroyElement(statusText);
    }
    statusText = SALText(message);
    SAL_setTextFontSize(statusText, 32);
    SAL_setTextColor(statusText, SALColor(255, 255, 255));
    SAL_setPosition(statusText, 60, 360);
    SAL_addElement(stage, statusText);
}

function addButton(label, y, color, onClick) {
    var shape = SALGraphic(0, [0, 0, 480, 110], color);
    SAL_setPosition(shape, 120, y);
    SAL_addElement(stage, shape);
    var text = SALText(label);
    SAL_setTextFontSize(text, 40);
    SAL_setTextColor(text, SALColor(255, 255, 255));
    SAL_setPosition(text, 160, y + 34);
    SAL_setElementMouseEnable(text, false);
    SAL_addElement(stage, text);
    SAL_addClick(shape, onClick);
    return shape;
}

function startRun(width, height) {
    stage = SAL_setCanvas(0, 0, 720, 1280);
    var title = SALText("Alone");
    SAL_setTextFontSize(title, 64);
    SAL_setTextColor(title, SALColor(255, 214, 0));
    SAL_setPosition(title, 60, 160);
    SAL_addElement(stage, title);
    showStatus("Screen " + width + " x " + height);

    addButton("Sign in", 600, SALColor(48, 63, 159), function () {
        showStatus("Signing in");
        var message = {
            type: "callLogin",
            data: {style: "1", wIndex: gameIndex, width: 0, height: 0}
        };
        SAL_sendMessage(JSON.stringify(message), function (result, data) {
            showStatus("Signed in: status " + data.status);
        });
    });
    addButton("Watch ad", 780, SALColor(0, 121, 107), function () {
        showStatus("Ad playing");
        SAL_showADVideo(function (result, data) {
            showStatus("Ad watched: reward for " + data.requestCode);
        }, function (result, data) {
            showStatus("Ad not finished: no reward");
        }, gameIndex);
    });
}
