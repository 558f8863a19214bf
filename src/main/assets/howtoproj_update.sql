update projects set projects_serverId = '{name}--howtoproject', projects_coverFileId = 'projs/{name}--howtoproject/pics/{name}--howtoproject_cover.png' where projects_serverId = 'you--howtoproject';
update participant set participant_serverId = '{name}--howtoprojectowner', participant_projectId = '{name}--howtoproject' where participant_serverId = 'you--howtoprojectowner';
update work set work_serverId = '{name}--notebooktutorial', work_projectId = '{name}--howtoproject' where work_serverId = 'you--notebooktutorial';
update assignments set assignments_serverid = '{name}--notebooktutorialassignment', assignments_workid = '{name}--notebooktutorial' where assignments_serverid = 'you--notebooktutorialassignment';
update fileobject set fileid = '{name}--howtoproject_cover.png', name = '{name}--howtoproject_cover.png', ownerid = '{name}--howtoproject', filepath = 'projs/{name}--howtoproject/pics/{name}--howtoproject_cover.png' where fileid = 'you--howtoproject_cover.png';
delete from fileobject where fileid = 'you--notebooktutorial.flow';
